/*
 * Tests for settings rows whose action ends in place or in a single started intent, each run
 * against the SettingsFragment opened before the test. The unpaid InAppBillingService is installed
 * before the screen opens, and the restore test swaps in BillingTest.PaidStore part-way through to
 * change the store's answer. Rows are tapped by their tags through SettingsTestBase helpers.
 * Results are checked from the next started intent, from dialog texts or from LocalPreferences.
 */
package com.ixnenex.sms_over_xmpp.ui.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static standin.OnboardingScreens.nextStarted;
import static standin.StandIns.await;
import static standin.StandIns.onMain;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;

import com.android.vending.billing.InAppBillingService;
import com.ixnenex.droidutils.api.mdrscommons.BillingSku;
import com.ixnenex.droidutils.billing.BillingTest;
import com.ixnenex.droidutils.ui.fragments.MDRSCommonsApiBillingFragment;
import com.ixnenex.droidutils.ui.fragments.MDRSRecommendedAppsFragment;
import com.ixnenex.droidutils.ui.fragments.ShareFragment;
import com.ixnenex.sms_over_xmpp.R;
import com.ixnenex.sms_over_xmpp.core.LocalPreferences;
import com.ixnenex.sms_over_xmpp.ui.fragments.ContactSyncFragment;
import com.ixnenex.sms_over_xmpp.ui.fragments.DebugInfoFragment;
import com.ixnenex.sms_over_xmpp.ui.fragments.InviteEmailFragment;
import com.ixnenex.sms_over_xmpp.ui.fragments.MMSSettingsFragment;
import com.ixnenex.sms_over_xmpp.ui.fragments.SettingsFragment;

import org.junit.Before;
import org.junit.Test;

/** The rows of the settings list that do their job in place: links, dialogs, promo code, restore. */
public class SettingsListTest extends SettingsTestBase {
    /**
     * The settings screen opened before each test; every row tap in this class goes through it.
     */
    private SettingsFragment settings;

    @Before
    public void openSettings() throws Exception {
        // The store is installed before the settings screen opens.
        BillingTest.installStore(new InAppBillingService()); // the store's stand-in, which answers unpaid
        settings = open(SettingsFragment.class, null);
    }

    @Test
    public void linkRowsOpenTheConfigsPagesTheSupportMailAndTheStore() throws Exception {
        tap(settings, "faq");
        // assertView checks that a view intent for the given URI was started.
        assertView("https://www.sms-sync.example/faq", nextStarted());
        tap(settings, "privacypolicy");
        assertView("https://www.sms-sync.example/privacy", nextStarted());
        tap(settings, "termsofservice");
        assertView("https://www.sms-sync.example/terms", nextStarted());
        tap(settings, "contactus");
        Intent mail = nextStarted();
        // For a mailto: URI the scheme-specific part is the support address; the subject names the
        // app.
        assertEquals("support@sms-sync.example", mail.getData().getSchemeSpecificPart());
        assertEquals("Help with " + app.getString(R.string.app_name), mail.getStringExtra(Intent.EXTRA_SUBJECT));
        tap(settings, "review");
        // The review row opens the store's details page for this package.
        assertView("market://details?id=com.ixnenex.sms_over_xmpp", nextStarted());
    }

    @Test
    public void screenRowsOpenTheirScreens() throws Exception {
        // Pairs of row tag and fragment class; each tap starts the fragment container with that
        // class name in its fragment_container_fragment_class extra.
        Object[][] rows = {{"invite_email", InviteEmailFragment.class}, {"share", ShareFragment.class},
                {"mms_settings", MMSSettingsFragment.class}, {"contact_sync", ContactSyncFragment.class},
                {"debuginfo", DebugInfoFragment.class}, {"recommended_apps", MDRSRecommendedAppsFragment.class}};
        for (Object[] row : rows) {
            tap(settings, (String) row[0]);
            assertEquals(((Class<?>) row[1]).getName(), nextStarted().getStringExtra("fragment_container_fragment_class"));
        }
        MDRSRecommendedAppsFragment apps = open(MDRSRecommendedAppsFragment.class, null);
        // The recommended apps list holds two entries, and tapping Photo Sync opens that app's
        // page.
        assertEquals(2, ((ListView) apps.getView()).getCount());
        tap(apps, "Photo Sync");
        assertView("https://apps.sms-sync.example/photo-sync", nextStarted());
    }

    @Test
    public void messageSyncChoiceStoresTheSettingTheSyncReads() throws Exception {
        tap(settings, "message_sync");
        AlertDialog choice = dialog();
        // Item 0 is checked at first; picking item 1 turns off syncing of messages sent via
        // Android and closes the dialog.
        assertEquals(0, choice.getListView().getCheckedItemPosition());
        onMain(() -> choice.getListView().performItemClick(null, 1, 1));
        assertFalse(LocalPreferences.Instance.syncMessagesSentViaAndroid());
        assertFalse(choice.isShowing());

        tap(settings, "message_sync");
        ListView again = dialog().getListView();
        // On reopening, item 1 is checked; picking item 0 turns the setting back on.
        assertEquals(1, again.getCheckedItemPosition());
        onMain(() -> again.performItemClick(null, 0, 0));
        assertTrue(LocalPreferences.Instance.syncMessagesSentViaAndroid());
    }

    @Test
    public void forgotPasswordNamesTheClientApp() throws Exception {
        tap(settings, "forgot_password");
        // The forgot-password text names the client app, Messages.
        assertTrue(dialogText().endsWith("re-add your account on to Messages."));
    }

    @Test
    public void promoCodeBlankRefusedUnknownShowsTheServersMessageKnownOpensBillingWithItsSku() throws Exception {
        tap(settings, "usepromo");
        enter("");
        // A blank code is refused with a local message before anything else happens.
        assertEquals("Please enter promo code.", dialogText());
        tap(settings, "usepromo");
        enter("NOPE");
        // An unknown code shows the server's message, naming the code.
        assertEquals("The promo code NOPE is not valid.", dialogText());

        tap(settings, "usepromo");
        enter("HALFPRICE");
        Bundle extras = nextStarted().getBundleExtra("fragment_container_fragment_extras");
        // A known code starts billing with its single promo SKU in the extras.
        assertEquals("pro_lifetime_promo", ((BillingSku) extras.getParcelableArray("promo_billing_sku_array")[0]).getSku());
        // Opening billing with the same extras lists only that SKU, loaded asynchronously.
        MDRSCommonsApiBillingFragment billing = open(MDRSCommonsApiBillingFragment.class, extras);
        ListView skus = billing.getView().findViewById(R.id.skus_list_view);
        await("one SKU", 20, () -> skus.getCount() == 1);
        assertEquals("pro_lifetime_promo", ((BillingSku) skus.getItemAtPosition(0)).getSku());
    }

    @Test
    public void restoreFindsNoPurchaseUnlessTheStoreHoldsOne() throws Exception {
        tap(settings, "restorepurchase");
        // The unpaid store finds nothing to restore; after PaidStore is installed, the same row
        // reports a successful restore.
        assertEquals("No previous purchase found.", dialogText());
        BillingTest.installStore(new BillingTest.PaidStore());
        tap(settings, "restorepurchase");
        assertEquals("Your previous purchase(s) have been successfully restored.", dialogText());
    }
}
