/*
 * Checks four behaviours of the app and its utility library under Robolectric with a lazily
 * created application: the splash screen's upgrade gate, copying a raw resource and a file whole,
 * the content intent of repeated notifications, and the end of the wait for wifi. Each test builds
 * its application through TestApp and drives the real classes. Results are read back through
 * Robolectric shadows of the started activities, the notification manager and the connectivity
 * manager.
 */
package com.ixnenex.droidutils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.app.AlertDialog;

import com.ixnenex.droidutils.threading.ThreadUtils;
import com.ixnenex.sms_over_xmpp.AppDelegate;
import com.ixnenex.sms_over_xmpp.R;
import com.ixnenex.sms_over_xmpp.ui.SplashActivity;
import com.ixnenex.sms_over_xmpp.ui.WelcomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.apache.commons.io.IOUtils;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.TestApp;

/**
 * The splash compares the server's latest version with the manifest's versionCode (1); the library's
 * file, notification and wifi helpers.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class ApplicationUtilsTest {

    @Test
    public void onlyANewerVersionThanTheManifestsForcesTheUpgradeInThePlayStore() throws Exception {
        AppDelegate app = TestApp.configured();

        // the stand-in serves version 1
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // With the served latest version equal to the manifest's versionCode of 1, the splash
        // starts WelcomeActivity directly and shows no upgrade dialog.
        assertEquals(WelcomeActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());

        // Version 2 is newer than versionCode 1. A fresh splash is built because the comparison
        // runs while the activity is set up, so the activity above is unaffected.
        app.getMdrsApplication().setLatestProductionVersion(2);
        splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        // Running the main looper's queued work lets the click start the store intent and finish
        // the splash before the assertions read them.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("market://details?id=com.ixnenex.sms_over_xmpp", shadowOf(splash).getNextStartedActivity().getDataString());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void aRawResourceAndAFileAreCopiedWhole() throws Exception {
        AppDelegate app = TestApp.start();
        // Reference bytes are read straight from the resource, so both copies below are compared
        // byte for byte and a truncated copy would fail.
        byte[] raw = IOUtils.toByteArray(app.getResources().openRawResource(R.drawable.mms));
        File copy = StreamUtil.GetFileFromRawFolder(app, R.drawable.mms);
        assertArrayEquals(raw, Files.readAllBytes(copy.toPath()));
        File dst = new File(app.getFilesDir(), "copy");
        // The second copy starts from the first copy's file, so a fault in either helper shows up
        // in the last comparison.
        FileUtils.copyFile(copy, dst);
        assertArrayEquals(raw, Files.readAllBytes(dst.toPath()));
    }

    @Test
    public void aTapOnTheLatestNotificationCarriesItsOwnExtras() {
        AppDelegate app = TestApp.start();
        // Two notifications are posted, differing only in the "id" extra.
        for (String id : new String[]{"1", "2"}) {
            Bundle extras = new Bundle();
            extras.putString("id", id);
            NotificationUtils.showNotification(android.R.drawable.stat_notify_error, "title", "message", "sub", SplashActivity.class, extras);
        }
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Reading notification 0 and expecting "2" means the second post replaced the first under
        // the same notification id, and its content intent was updated to carry the newer extras.
        assertEquals("2", shadowOf(shadowOf(manager).getNotification(0).contentIntent).getSavedIntent().getStringExtra("id"));
    }

    @Test
    public void wifiThatComesJustAfterTheTimeoutEndsTheWaitOnce() {
        AppDelegate app = TestApp.start();
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network at the start, the wait cannot end early and must run to its
        // timeout.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        List<String> calls = new CopyOnWriteArrayList<>();
        SystemUtils.changeWifiState(true, new SystemUtils.WifiStateListener() {
            @Override
            public void onStateChanged() {
                calls.add("changed");
            }

            @Override
            public void onTimeout() {
                // Wifi is connected and the change is broadcast only from inside onTimeout, so the
                // state change arrives after the wait has already ended.
                calls.add("timeout");
                shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
                app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
                ThreadUtils.sleep(1); // the receiver runs on its own thread
            }
        });
        // Only "timeout" may be recorded: a connectivity change after the timeout must not also
        // fire onStateChanged. The list is copy-on-write because the receiver can add to it from
        // its own thread.
        assertEquals("[timeout]", calls.toString());
    }
}
