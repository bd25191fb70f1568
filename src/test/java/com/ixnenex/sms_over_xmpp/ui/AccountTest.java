/*
 * Robolectric tests that open the account screen of a freshly signed-up user and check where each
 * of its actions leads, using the OnboardingScreens helpers (open, screen, click, nextStarted,
 * fragmentOf) and the StandIns helpers (await, firebasePut, commons). Before each test a new app
 * instance, its commons API client and a new user name are set up. Tests change server-side state
 * (Firebase paths built from APP and the user name, payments, push registrations) before or while
 * the screen is open. They then poll with StandIns.await until the UI shows the change, and check
 * each launch by reading the intent started after the preceding click.
 */
package com.ixnenex.sms_over_xmpp.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static standin.OnboardingScreens.*;
import static standin.SignedIn.APP;
import static standin.StandIns.onMain;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Parcelable;
import android.view.View;
import android.widget.ListView;

import com.github.paolorotolo.appintro.AppIntro2;
import com.google.gson.JsonArray;
import com.ixnenex.droidutils.api.mdrscommons.BillingSku;
import com.ixnenex.droidutils.api.mdrscommons.MDRSCommonsApi;
import com.ixnenex.droidutils.api.mdrscommons.Payment;
import com.ixnenex.droidutils.api.mdrscommons.PushRegistration;
import com.ixnenex.droidutils.auth.MDRSAuthPreferences;
import com.ixnenex.droidutils.gcm.GCMLocalPreferences;
import com.ixnenex.droidutils.ui.fragments.DozeModeWhitelistRequestFragment;
import com.ixnenex.droidutils.ui.fragments.MDRSCommonsApiBillingFragment;
import com.ixnenex.droidutils.ui.fragments.MDRSRecommendedAppsFragment;
import com.ixnenex.droidutils.ui.model.SimpleListItem;
import com.ixnenex.sms_over_xmpp.AppDelegate;
import com.ixnenex.sms_over_xmpp.R;
import com.ixnenex.sms_over_xmpp.services.SyncService;
import com.ixnenex.sms_over_xmpp.ui.fragments.AccountFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;
import org.robolectric.annotation.experimental.LazyApplication;

import java.util.Arrays;
import java.util.Locale;

import standin.SignedIn;
import standin.StandIns;
import standin.SyncJobs;
import standin.TestApp;

/** A signed-up user's account screen and where it leads: setup, upgrade, repair, trial expiry, sign-out. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class AccountTest {
    /**
     * Application object from TestApp.onDevice, used to reach the commons API and the MDRS
     * application settings.
     */
    private AppDelegate app;
    /**
     * Client for writing payments and push registrations straight to the server, so the account
     * screen finds them when it loads.
     */
    private MDRSCommonsApi api;
    /**
     * User name returned by SignedIn.signUp; the account address and every Firebase path in these
     * tests are built from it.
     */
    private String name;

    /**
     * Runs before each test, so every test starts from its own fresh sign-up with no payment.
     */
    @Before
    public void signedUp() throws Exception {
        app = TestApp.onDevice();
        api = app.getMdrsCommonsApi();
        name = SignedIn.signUp("acc");
    }

    @Test
    public void accountShowsTheUserGoesFromWaitingToSetUpLiveAndOffersTheUpgrade() {
        // The username row shows the bare name followed by the server domain.
        Activity account = open(screen(AccountFragment.class));
        assertEquals(name + "@sms-sync.example", text(account, R.id.usernameText));
        View offer = account.findViewById(R.id.upgrade_to_pro_layout);
        // The upgrade offer appears only after an asynchronous load, so it is polled for up to 30
        // s instead of asserted at once.
        StandIns.await("upgrade offer", 30, () -> offer.getVisibility() == View.VISIBLE);
        assertEquals("Upgrade to PRO Version", text(account, R.id.upgrade_to_pro_text));
        // While the gateway has seen no login for this user, the waiting status is the one shown.
        View waiting = account.findViewById(R.id.account_status_waiting), setUp = account.findViewById(R.id.account_status_setup);
        assertEquals(View.VISIBLE, waiting.getVisibility());

        // A login record under xmpp_user_info makes the screen swap statuses; the await checks
        // both views so that a half-updated state does not pass.
        StandIns.firebasePut("xmpp_user_info/" + APP + "/" + name, "{\"xmppResource\":\"Messages\",\"lastLogin\":1}");
        StandIns.await("set up", 30, () -> setUp.getVisibility() == View.VISIBLE && waiting.getVisibility() == View.GONE);

        // With no payment on record, the offer opens billing with no extras, so no promo SKU list
        // is passed, unlike the single-payment test below.
        click(offer);
        Intent billing = nextStarted();
        assertEquals(MDRSCommonsApiBillingFragment.class.getName(), fragmentOf(billing));
        assertNull(fragmentExtrasOf(billing));
        click(account.findViewById(R.id.recommendedApps));
        assertEquals(MDRSRecommendedAppsFragment.class.getName(), fragmentOf(nextStarted()));
    }

    @Test
    public void aSinglePaymentWithUpgradeSkusOffersThatUpgrade() throws Exception {
        // A pro_monthly payment is saved through the API before the screen opens, so the offer
        // text switches to the lifetime upgrade.
        Payment monthly = new Payment();
        monthly.setBillingSku("pro_monthly");
        monthly.setPaymentProvider("google_play");
        assertTrue(api.savePayment(MDRSAuthPreferences.Instance.getAuthToken(), monthly).execute().isSuccess());

        Activity account = open(screen(AccountFragment.class));
        StandIns.await("upgrade offer", 30, () -> text(account, R.id.upgrade_to_pro_text).equals("Upgrade to PRO Lifetime"));
        click(account.findViewById(R.id.upgrade_to_pro_layout));
        // The SKUs to offer travel in the promo_billing_sku_array extra; exactly one,
        // pro_lifetime, is expected for a monthly payer.
        Parcelable[] offered = fragmentExtrasOf(nextStarted()).getParcelableArray("promo_billing_sku_array");
        assertEquals(1, offered.length);
        assertEquals("pro_lifetime", ((BillingSku) offered[0]).getSku());
    }

    @Test
    public void aPushRegistrationOfAnotherDeviceIsRepairedFromTheDialog() throws Exception {
        // as signing in with this account on another device leaves it
        String token = MDRSAuthPreferences.Instance.getAuthToken();
        // Removing every GCM registration and saving one with a foreign token leaves the user's
        // only registration pointing elsewhere, which the screen reports on open.
        api.deletePushRegistrationsByProvider(token, "google_cloud_messaging").execute();
        PushRegistration other = new PushRegistration();
        other.setProvider("google_cloud_messaging");
        other.setToken("another-device");
        api.saveOrUpdatePushRegistration(token, other).execute();

        open(screen(AccountFragment.class));
        // The neutral button of the error dialog runs the repair; the confirmation dialog is then
        // awaited by its text.
        click(dialog("Something is wrong with your account settings.").getButton(DialogInterface.BUTTON_NEUTRAL));
        dialog("Your account settings has been fixed.");
        // After the repair the server holds exactly one registration, and its token equals this
        // device's GCM token.
        JsonArray pushes = StandIns.commons().getUser(name).getAsJsonArray("pushRegistrations");
        assertEquals(1, pushes.size());
        assertEquals(GCMLocalPreferences.getInstance().getGCMRegistrationToken(),
                pushes.get(0).getAsJsonObject().get("token").getAsString());
    }

    @Test
    public void setupInstructionsFillTheSlidesAndDoneAsksForTheDozeWhitelist() {
        Activity account = open(screen(AccountFragment.class));
        click(account.findViewById(R.id.setup_instructions_button));
        // The setup button starts the instruction picker; follow opens that started activity, and
        // its fragment's view is the list of instruction sets.
        ListView sets = (ListView) fragment(follow()).getView();
        // Picking item 1 selects the tablet set, whose slides are checked below.
        onMain(() -> sets.performItemClick(null, 1, 1));
        AppIntro2 steps = follow();
        // Slide URLs are the site, the device language and the set's path; slide 1 carries the
        // account address and slide 2 carries the server.
        String site = "https://www.sms-sync.example/" + Locale.getDefault().getLanguage() + "/setup/tablet/";
        assertEquals(Arrays.asList(site + "1?account=" + name + "@sms-sync.example", site + "2?server=sms-sync.example"),
                slideUrls(steps));
        // Done opens the doze whitelist request only while the app is not whitelisted, so that
        // state is set first.
        notWhitelistedFromDoze();
        click(steps.findViewById(com.github.paolorotolo.appintro.R.id.done));
        assertEquals(DozeModeWhitelistRequestFragment.class.getName(), fragmentOf(nextStarted()));

        // with one set of instructions, no picker
        app.getMdrsApplication().setSetup_instructions_urls_new(null);
        // With the new-style URL list cleared, the button skips the picker and starts
        // SetupInstructionsActivity directly with three URLs.
        click(account.findViewById(R.id.setup_instructions_button));
        assertEquals(3, nextStarted().getStringArrayListExtra(SetupInstructionsActivity.EXTRA_URLS).size());
    }

    @Test
    public void trialExpiredPushOpensItsScreenWhoseUpgradeOpensBilling() {
        // A push of type xmpp_trial_expired makes the app start the trial-expired screen, which
        // follow then opens.
        SyncJobs.push("xmpp_trial_expired", null, null);
        Activity expired = follow();
        click(expired.findViewById(R.id.btnUpgrade));
        assertEquals(MDRSCommonsApiBillingFragment.class.getName(), fragmentOf(nextStarted()));
    }

    @Test
    public void signOutFromSettingsDeletesTheRemoteDataClearsTheDeviceAndReturnsToWelcome() {
        // Messages are stored for this user so the sign-out can be seen deleting them.
        String messages = "messages/" + APP + "/" + name;
        StandIns.firebasePut(messages, "{\"2\":{\"body\":\"synced\"}}");
        // 70 s: an upload that fails on a busy machine is retried 30 s later
        StandIns.await("contact uploads", 70, () -> StandIns.commons().getStoredObjects(name).keySet().containsAll(
                Arrays.asList("contacts_with_phone_numbers.json", "contacts_with_email_addresses.json")));
        Activity account = open(screen(AccountFragment.class));
        click(account.findViewById(R.id.settings_button));
        ListView rows = (ListView) fragment(follow()).getView();
        // Sign out is the last row; the tag check makes the test fail if the row order changes.
        int signOut = rows.getCount() - 1;
        assertEquals("signout", ((SimpleListItem) rows.getItemAtPosition(signOut)).getTag());
        onMain(() -> rows.performItemClick(null, signOut, signOut));
        click(dialog("You want to sign out?").getButton(DialogInterface.BUTTON_POSITIVE));

        // After the confirmation the splash is started. The server then holds no push
        // registrations or stored objects, the Firebase messages are null, the local user name and
        // GCM token are cleared, and SyncService got a stop action.
        Intent splash = nextStarted();
        assertEquals(SplashActivity.class.getName(), splash.getComponent().getClassName());
        assertEquals(0, StandIns.commons().getUser(name).getAsJsonArray("pushRegistrations").size());
        assertTrue(StandIns.commons().getStoredObjects(name).isEmpty());
        StandIns.awaitFirebase(messages, "null", 10);
        assertNull(MDRSAuthPreferences.Instance.getUserName());
        assertNull(GCMLocalPreferences.getInstance().getGCMRegistrationToken());
        assertEquals("stop", startedService(SyncService.class).getStringExtra("action"));
        // Opened with no signed-in user, the splash now leads to the welcome screen.
        open(splash);
        assertEquals(WelcomeActivity.class.getName(), nextStarted().getComponent().getClassName());
    }
}
