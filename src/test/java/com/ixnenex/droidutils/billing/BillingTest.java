package com.ixnenex.droidutils.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;
import android.widget.TextView;

import com.android.vending.billing.InAppBillingService;
import com.google.gson.JsonArray;
import com.ixnenex.droidutils.AppDelegateBase.MDRSAppInitializedEvent;
import com.ixnenex.droidutils.R;
import com.ixnenex.droidutils.api.mdrscommons.LoginRequest;
import com.ixnenex.droidutils.api.mdrscommons.MDRSCommonsApi;
import com.ixnenex.droidutils.api.mdrscommons.Payment;
import com.ixnenex.droidutils.api.mdrscommons.User;
import com.ixnenex.droidutils.auth.MDRSAuthPreferences;
import com.ixnenex.droidutils.ui.FragmentContainerActivity;
import com.ixnenex.droidutils.ui.fragments.MDRSCommonsApiBillingFragment;
import com.ixnenex.sms_over_xmpp.AppDelegate;

import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import standin.StandIns;
import standin.TestApp;

/** The store's billing service answers unpaid: nothing to restore, no purchase goes through. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class BillingTest {
    private static final String APP = "sync_for_apple_messages";

    /** A store where this user has bought PRO: only a test can make one. */
    public static class PaidStore extends InAppBillingService {
        @Override
        protected List<String> purchases(String type) {
            return type.equals("inapp") ? Collections.singletonList(
                    "{\"productId\":\"pro_lifetime\",\"orderId\":\"GPA.1\",\"purchaseToken\":\"t\"}") : Collections.<String>emptyList();
        }
    }

    private AppDelegate app;
    private String name;

    @Before
    public void signIn() throws Exception {
        app = TestApp.start();
        for (int i = 0; i < 1500 && EventBus.getDefault().getStickyEvent(MDRSAppInitializedEvent.class) == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        name = "bill" + Long.toString(System.nanoTime(), 36);
        User user = new User();
        user.setApplicationName(APP);
        user.setUsername(name);
        user.setEmail(name + "@mail.test");
        user.setPassword("secret");
        MDRSCommonsApi api = app.getMdrsCommonsApi();
        api.saveUser(APP, user).execute();
        LoginRequest login = new LoginRequest();
        login.setUsernameOrEmail(name);
        login.setPassword("secret");
        MDRSAuthPreferences.Instance.setAuthToken(api.login(APP, login).execute().body().getResult().getToken());
        MDRSAuthPreferences.Instance.setUserName(name);
    }

    private void installStore(IBinder store) {
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", InAppBillingService.class.getName()), store);
    }

    /** Runs a call that waits on the main looper (the service connection) off it, turning the looper meanwhile. */
    private static <T> T offMainThread(Callable<T> call) throws Exception {
        FutureTask<T> task = new FutureTask<>(call);
        new Thread(task).start();
        while (!task.isDone()) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return task.get();
    }

    @Test
    public void restoreKeepsOnlyWhatTheStoreHolds() throws Exception {
        installStore(new PaidStore().onBind(null));
        List<Payment> restored = offMainThread(() -> MDRSPaymentUtils.restorePurchases(app));
        assertEquals("pro_lifetime", restored.get(0).getBillingSku());
        assertEquals(1, StandIns.commons().getUser(name).getAsJsonArray("payments").size());

        installStore(new InAppBillingService().onBind(null));
        assertTrue(offMainThread(() -> MDRSPaymentUtils.restorePurchases(app)).isEmpty());
        assertEquals(new JsonArray(), StandIns.commons().getUser(name).getAsJsonArray("payments"));
    }

    @Test
    public void purchaseThatTheStoreRefusesShowsAnErrorAndSavesNothing() throws Exception {
        installStore(new InAppBillingService().onBind(null));
        Intent intent = new Intent(app, FragmentContainerActivity.class).putExtras(
                FragmentContainerActivity.getStartWithFragmentBundle(MDRSCommonsApiBillingFragment.class, true, null));
        FragmentActivity host = (FragmentActivity) Robolectric.buildActivity(FragmentContainerActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ListView skus = host.findViewById(R.id.skus_list_view);
        assertEquals(2, skus.getCount());

        skus.performItemClick(null, 0, 0);
        Object error = null;
        for (int i = 0; i < 500 && !((error = ShadowDialog.getLatestDialog()) instanceof AlertDialog); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(((TextView) ((AlertDialog) error).findViewById(android.R.id.message)).getText().toString().startsWith("Unable to perform your request."));
        assertEquals(new JsonArray(), StandIns.commons().getUser(name).getAsJsonArray("payments"));
    }
}
