package com.ixnenex.sms_over_xmpp.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.ixnenex.droidutils.AppDelegateBase.MDRSAppInitializedEvent;
import com.ixnenex.droidutils.api.mdrscommons.LoginRequest;
import com.ixnenex.droidutils.api.mdrscommons.MDRSCommonsApi;
import com.ixnenex.droidutils.api.mdrscommons.User;
import com.ixnenex.droidutils.auth.MDRSAuthPreferences;
import com.ixnenex.sms_over_xmpp.AppDelegate;
import com.ixnenex.sms_over_xmpp.ui.fragments.TrialExpiredFragment;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import standin.StandIns;
import standin.TestApp;

/** A GCM push, handed to the device as an intent, reaches GCMListenerService: it acks and acts on the push. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class GCMListenerServiceTest {

    @Test
    public void pushIsAckedAndTrialExpiryOpensItsScreen() throws Exception {
        AppDelegate app = TestApp.start();
        for (int i = 0; i < 1500 && EventBus.getDefault().getStickyEvent(MDRSAppInitializedEvent.class) == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        String name = "gcm" + Long.toString(System.nanoTime(), 36);
        User user = new User();
        user.setApplicationName("sync_for_apple_messages");
        user.setUsername(name);
        user.setEmail(name + "@mail.test");
        user.setPassword("secret");
        MDRSCommonsApi api = app.getMdrsCommonsApi();
        api.saveUser("sync_for_apple_messages", user).execute();
        LoginRequest login = new LoginRequest();
        login.setUsernameOrEmail(name);
        login.setPassword("secret");
        MDRSAuthPreferences.Instance.setAuthToken(api.login("sync_for_apple_messages", login).execute().body().getResult().getToken());
        MDRSAuthPreferences.Instance.setUserName(name);

        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("from", "1234")
                .putExtra("data_type", "XMPP_TRIAL_EXPIRED").putExtra("requestAck", "true")
                .putExtra("data_id", "m1").putExtra("ackDataType", "app_info");
        Robolectric.buildService(GCMListenerService.class, push).create().startCommand(0, 1);

        Intent opened = null;
        for (int i = 0; i < 500 && (opened = shadowOf(app).getNextStartedActivity()) == null; i++) {
            Thread.sleep(20);
        }
        assertNotNull(opened);
        assertEquals(TrialExpiredFragment.class.getName(), opened.getStringExtra("fragment_container_fragment_class"));
        JsonObject ack = StandIns.commons().getAcks().get(0).getAsJsonObject();
        assertEquals("m1", ack.get("messageId").getAsString());
        assertEquals(name, ack.get("username").getAsString());
        assertEquals("true", ack.getAsJsonObject("status").get("user_loggedin").getAsString());
        assertEquals("1", ack.getAsJsonObject("status").get("current_version").getAsString());
    }
}
