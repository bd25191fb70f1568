package com.ixnenex.sms_over_xmpp.ui;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.TestApp;

/**
 * A first start whose configuration cannot be loaded (no stand-in set, the default server is not
 * reachable from here) and with none cached: the splash stops at its error dialog. Its own class,
 * so that no earlier test of the JVM has cached a configuration.
 */
@RunWith(RobolectricTestRunner.class)
public class SplashLoadFailureTest {

    @Test
    public void failedLoadWithNothingCachedShowsTheErrorDialog() throws Exception {
        TestApp.awaitConfig();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog error = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(error.isShowing());
        assertTrue(((TextView) error.findViewById(android.R.id.message)).getText().toString()
                .startsWith("Unable to perform your request."));
        assertNull(shadowOf(splash).getNextStartedActivity());
    }
}
