/*
 * Covers SyncService across its lifecycle. It runs after sign-in and, once the XMPP user is
 * online, turns a received SMS into Firebase message, conversation and conversation-map entries.
 * Boot, connectivity and MMS broadcasts start it only while a user is signed in. After sign-out it
 * stops itself on a stop request, on a sticky restart with no intent, and on a sync start queued
 * earlier, releasing that start's wake lock.
 */
package com.ixnenex.sms_over_xmpp.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static standin.SignedIn.APP;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.PowerManager;
import android.provider.Telephony;

import com.ixnenex.sms_over_xmpp.AppDelegate;
import com.ixnenex.sms_over_xmpp.core.LocalPreferences;
import com.ixnenex.sms_over_xmpp.core.UserProvider;
import com.ixnenex.sms_over_xmpp.services.SyncService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowPowerManager;

import standin.StandIns;
import standin.SyncJobs;
import standin.TestApp;
import standin.device.DeviceRadio;
import standin.device.DeviceStandIns;

/** The sync service: what starts it, what a sync it runs writes, and its stop when no user is signed in. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class SyncServiceTest {
    private AppDelegate app;

    @Before
    public void setUp() {
        app = TestApp.start();
        DeviceStandIns.install();
    }

    /**
     * Sends the broadcast and returns the SyncService start it caused within a wait of 2, or null
     * when none came.
     */
    private Intent broadcast(Intent intent) {
        app.sendBroadcast(intent);
        return SyncJobs.startedService(SyncService.class, 2);
    }

    @Test
    public void receivedSmsIsSyncedForTheXmppUserOnline() throws Exception {
        String name = SyncJobs.signIn("sy");
        // Runs the start that sign-in queued and keeps the instance, so later starts can be fed to
        // it directly.
        SyncService service = SyncJobs.runService(SyncService.class, SyncJobs.startedService(SyncService.class, 5));
        // the XMPP gateway marks its user online
        StandIns.firebasePut("xmpp_online_users/" + APP + "/" + name, "{\"ipad\":true}");
        // Waits until the service has seen the online node and stored the time, since the sync
        // below needs it.
        StandIns.await("XMPP user online", 30, () -> LocalPreferences.Instance.getLastXmppOnlineDate() > 0);

        long date = System.currentTimeMillis();
        DeviceRadio.receiveSms("+12125550123", "hello there", date);
        Intent start = SyncJobs.startedService(SyncService.class, 5);
        // An SMS start asks the service to wait 1 second before syncing.
        assertEquals(1, start.getIntExtra(SyncService.EXTRA_SLEEP_BEFORE_SYNC_SECONDS, 0));
        // Delivered on the main thread, because in this looper mode the test runs on a different
        // thread.
        StandIns.onMain(() -> service.onStartCommand(start, 0, 2));

        String message = StandIns.awaitFirebase("messages/" + APP + "/" + name + "/" + date, "hello there", 30);
        // Type 1 is the inbox type, marking a received message.
        assertTrue(message, message.contains("\"type\":1"));
        // The thread id is known only once the sync stores it; it then keys both the conversation
        // map and the conversation.
        StandIns.await("sync", 10, () -> LocalPreferences.Instance.getLastSyncedThreadId() != null);
        String threadId = LocalPreferences.Instance.getLastSyncedThreadId();
        StandIns.awaitFirebase("conversation_message_map/" + APP + "/" + name + "/" + threadId, String.valueOf(date), 10);
        StandIns.awaitFirebase("conversations/" + APP + "/" + name + "/" + threadId, "12125550123", 10);
        assertNotNull(LocalPreferences.Instance.getLastSyncedSmsId());
    }

    @Test
    public void bootConnectivityAndMmsStartSyncsOnlyForASignedInUser() throws Exception {
        Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);
        // the device sends it typed application/vnd.wap.mms-message; Robolectric drops the manifest filter's type
        Intent mms = new Intent(Telephony.Sms.Intents.WAP_PUSH_RECEIVED_ACTION);
        SyncJobs.signIn("st");
        // Kept to run the service later; it is separate from the trigger starts below.
        Intent started = SyncJobs.startedService(SyncService.class, 5);
        assertNotNull("sign-in starts the service", started);

        Intent start = null;
        for (Intent trigger : new Intent[]{boot, new Intent(ConnectivityManager.CONNECTIVITY_ACTION), mms}) {
            start = broadcast(trigger);
            assertEquals(trigger.getAction(), SyncService.ACTION_SYNC_MESSAGES, start.getAction());
            assertNotNull(start.getStringExtra("wakelock_manager_wakelock_ID"));
            // MMS starts wait 3 seconds before syncing; boot and connectivity starts do not wait.
            assertEquals(trigger == mms ? 3 : 0, start.getIntExtra(SyncService.EXTRA_SLEEP_BEFORE_SYNC_SECONDS, 0));
        }
        // The latest wake lock is the one acquired for the MMS start, the last trigger sent.
        PowerManager.WakeLock mmsWakeLock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(mmsWakeLock.isHeld());

        SyncService service = SyncJobs.runService(SyncService.class, started);
        UserProvider.handleSignout();
        // Sign-out sends the service a start whose action extra is stop, and the running service
        // then stops itself.
        assertEquals("stop", SyncJobs.startedService(SyncService.class, 5).getStringExtra("action"));
        StandIns.await("service stop", 10, () -> shadowOf(service).isStoppedBySelf());

        // signed out: no trigger starts it, and a sticky restart stops at once
        assertNull(broadcast(boot));
        assertNull(broadcast(mms));
        // A null intent is how the system restarts a sticky service; with no user signed in, it
        // stops at once.
        assertTrue(shadowOf(SyncJobs.runService(SyncService.class, null)).isStoppedBySelf());
        // a sync start sent before the sign-out stops too, and lets its sender's wake lock go
        assertTrue(shadowOf(SyncJobs.runService(SyncService.class, start)).isStoppedBySelf());
        assertFalse(mmsWakeLock.isHeld());
    }
}
