/*
 * Tests purchase restoring and the purchase screen against a billing service bound through
 * Robolectric. installStore registers a binder for the store's BIND intent. The plain
 * InAppBillingService reports no purchases, while PaidStore reports one lifetime purchase. Calls
 * that block on the service connection run on a worker thread through offMainThread. Each test
 * then checks which payments the server saved on the signed-in user's record.
 */
package com.ixnenex.droidutils.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;
import android.widget.TextView;

import com.android.vending.billing.InAppBillingService;
import com.google.gson.JsonArray;
import com.ixnenex.droidutils.R;
import com.ixnenex.droidutils.api.mdrscommons.Payment;
import com.ixnenex.droidutils.ui.FragmentContainerActivity;
import com.ixnenex.droidutils.ui.fragments.MDRSCommonsApiBillingFragment;
import com.ixnenex.sms_over_xmpp.AppDelegate;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import standin.SignedIn;
import standin.StandIns;
import standin.TestApp;

/** The store's billing service answers unpaid: nothing to restore, no purchase goes through. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class BillingTest {
    /** A store where this user has bought PRO: only a test can make one. */
    public static class PaidStore extends InAppBillingService {
        /**
         * Returns the single purchase JSON only for the "inapp" type, and an empty list for any
         * other type, such as subscriptions.
         */
        @Override
        protected List<String> purchases(String type) {
            return type.equals("inapp") ? Collections.singletonList(
                    "{\"productId\":\"pro_lifetime\",\"orderId\":\"GPA.1\",\"purchaseToken\":\"t\"}") : Collections.<String>emptyList();
        }
    }

    /**
     * Set afresh by signIn before each test.
     */
    private AppDelegate app;
    private String name;

    @Before
    public void signIn() throws Exception {
        // The configured app comes first, then a signed-in user whose server record holds the
        // payments checked below.
        app = TestApp.configured();
        name = SignedIn.user("bill");
    }

    /** The device's store app, whose billing service the app binds to. */
    public static void installStore(InAppBillingService store) {
        // The bind intent is restricted to the store's package. Robolectric answers bindService
        // for a matching intent with the given component and the store's binder.
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", InAppBillingService.class.getName()), store.onBind(null));
    }

    /** Runs a call that waits on the main looper (the service connection) off it, turning the looper meanwhile. */
    private static <T> T offMainThread(Callable<T> call) throws Exception {
        // A FutureTask returns the call's result through get(), and rethrows a failure of the call
        // wrapped in an ExecutionException.
        FutureTask<T> task = new FutureTask<>(call);
        new Thread(task).start();
        // The wait is capped at 60 seconds, so a connection that never completes fails the test
        // instead of hanging it.
        StandIns.await("the billing call", 60, task::isDone);
        return task.get();
    }

    @Test
    public void restoreKeepsOnlyWhatTheStoreHolds() throws Exception {
        installStore(new PaidStore());
        // The paid store yields one restored payment with the lifetime SKU, and the server record
        // then holds one payment.
        List<Payment> restored = offMainThread(() -> MDRSPaymentUtils.restorePurchases(app));
        assertEquals("pro_lifetime", restored.get(0).getBillingSku());
        assertEquals(1, StandIns.commons().getUser(name).getAsJsonArray("payments").size());

        // After switching to a store with no purchases, restoring returns nothing and the server's
        // payments become empty. Restoring therefore replaces the saved payments rather than
        // adding to them.
        installStore(new InAppBillingService());
        assertTrue(offMainThread(() -> MDRSPaymentUtils.restorePurchases(app)).isEmpty());
        assertEquals(new JsonArray(), StandIns.commons().getUser(name).getAsJsonArray("payments"));
    }

    @Test
    public void purchaseThatTheStoreRefusesShowsAnErrorAndSavesNothing() throws Exception {
        installStore(new InAppBillingService());
        Intent intent = new Intent(app, FragmentContainerActivity.class).putExtras(
                FragmentContainerActivity.getStartWithFragmentBundle(MDRSCommonsApiBillingFragment.class, true, null));
        FragmentActivity host = (FragmentActivity) Robolectric.buildActivity(FragmentContainerActivity.class, intent).setup().get();
        // Idling the main looper lets the fragment finish loading its SKU list before it is
        // counted.
        shadowOf(Looper.getMainLooper()).idle();
        ListView skus = host.findViewById(R.id.skus_list_view);
        assertEquals(2, skus.getCount());

        // Clicking the first SKU starts a purchase that the empty store refuses.
        skus.performItemClick(null, 0, 0);
        // Returning null while the latest dialog is not an AlertDialog keeps the wait polling
        // until the error dialog appears, for up to 10 seconds.
        AlertDialog error = StandIns.await("error dialog", 10, () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                ? (AlertDialog) ShadowDialog.getLatestDialog() : null);
        assertTrue(((TextView) error.findViewById(android.R.id.message)).getText().toString().startsWith("Unable to perform your request."));
        // A refused purchase leaves the user's payments empty on the server.
        assertEquals(new JsonArray(), StandIns.commons().getUser(name).getAsJsonArray("payments"));
    }
}
