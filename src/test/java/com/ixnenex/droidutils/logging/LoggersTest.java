package com.ixnenex.droidutils.logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import com.google.gson.JsonArray;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowLog;

import java.net.ConnectException;
import java.util.ArrayList;
import java.util.List;

import standin.SignedIn;
import standin.StandIns;
import standin.SyncJobs;
import standin.TestApp;

/**
 * The loggers that the app's AppDelegate hands out (crash reporting on, with a Loggly token), over
 * the Crashlytics and Loggly stand-ins; Loggly is switched on and off by the server's ack pushes.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class LoggersTest {

    @Test
    public void crashlyticsAlwaysLogsAndLogglyOnlyWhileTheAckPushHasEnabledIt() throws Exception {
        Logger logger = TestApp.configured().getLogger("Sync");
        SignedIn.user("u");
        assertEquals("[I started Crashlytics for com.ixnenex.sms_over_xmpp]", lines("Fabric").toString());
        logger.setUserInfo("42", "ann", "ann@mail.test");
        logger.i("before");
        assertEquals("[I before]", lines("Sync").toString());
        assertEquals(0, lines("Loggly").size());

        assertEquals("true", ackPush("enable_loggly"));
        logger.w("50% done");
        logger.e(new ConnectException("offline"));
        logger.e(new IllegalStateException("broken"));
        assertEquals("[I before, W 50% done, E java.net.ConnectException: offline, E java.lang.IllegalStateException: broken]",
                lines("Sync").toString());
        assertTrue(lines("Crashlytics").contains("E non-fatal")); // the broken state only, not the connection failure
        assertEquals(1, lines("Crashlytics").stream().filter(line -> line.startsWith("E")).count());
        List<String> loggly = lines("Loggly"); // with the app's other loggers' lines, such as the push listener's
        assertTrue(loggly.contains("W 42/ann/ann@mail.test 50% done"));
        assertTrue(loggly.stream().anyMatch(line -> line.startsWith("E 42/ann/ann@mail.test java.lang.IllegalStateException: broken")));

        assertEquals("false", ackPush("disable_loggly"));
        int sent = lines("Loggly").size();
        logger.i("later");
        assertEquals("I later", lines("Sync").get(4));
        assertEquals(sent, lines("Loggly").size());
    }

    /** Plays a push asking for an ack of the type; returns the loggly_enabled the ack reports. */
    private static String ackPush(String type) {
        int acks = StandIns.commons().getAcks().size();
        SyncJobs.push(null, type, type);
        StandIns.poll(10, () -> StandIns.commons().getAcks().size() > acks);
        JsonArray all = StandIns.commons().getAcks();
        return all.get(all.size() - 1).getAsJsonObject().getAsJsonObject("status").get("loggly_enabled").getAsString();
    }

    private static List<String> lines(String tag) {
        List<String> lines = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            lines.add("VDIWE".charAt(item.type - Log.VERBOSE) + " " + item.msg);
        }
        return lines;
    }
}
