/*
 * Robolectric tests that take a new user from the first screens to a signed-in state: splash
 * routing, welcome slides, the sign-up and sign-in forms, password reset and the doze whitelist
 * request. Each test gets a fresh app from TestApp.onDevice. Forms are filled with type and
 * submitted with click. Results are read from the next started intent, from MDRSAuthPreferences
 * and from server records fetched through StandIns.commons(). User names either carry a base-36
 * nanoTime suffix or come from SignedIn.newUser, so a run does not reuse a name already on the
 * server.
 */
package com.ixnenex.sms_over_xmpp.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static standin.OnboardingScreens.*;
import static standin.SignedIn.APP;
import static standin.StandIns.onMain;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.PowerManager;
import android.provider.Settings;
import android.provider.Telephony;
import android.support.v7.app.AlertDialog;

import com.google.gson.JsonArray;
import com.ixnenex.droidutils.auth.MDRSAuthPreferences;
import com.ixnenex.droidutils.gcm.GCMLocalPreferences;
import com.ixnenex.droidutils.phone.mms.MMSApnSettings;
import com.ixnenex.droidutils.ui.FragmentContainerActivity;
import com.ixnenex.droidutils.ui.fragments.DozeModeWhitelistRequestFragment;
import com.ixnenex.sms_over_xmpp.AppDelegate;
import com.ixnenex.sms_over_xmpp.R;
import com.ixnenex.sms_over_xmpp.services.SyncService;
import com.ixnenex.sms_over_xmpp.ui.fragments.AccountFragment;
import com.ixnenex.sms_over_xmpp.ui.fragments.LoginFragment;
import com.ixnenex.sms_over_xmpp.ui.fragments.RegistrationFragment;
import com.ixnenex.sms_over_xmpp.ui.fragments.SetupInstructionPickerFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.LooperMode;
import org.robolectric.annotation.experimental.LazyApplication;

import java.util.Arrays;
import java.util.Locale;

import standin.SignedIn;
import standin.StandIns;
import standin.TestApp;

/** From the first screens to a signed-in user: splash, welcome, sign-up, sign-in, and the doze request. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class OnboardingTest {
    /**
     * Application object from TestApp.onDevice, used to start activities and reach the device's
     * content providers and system services.
     */
    private AppDelegate app;

    @Before
    public void startApp() {
        app = TestApp.onDevice();
    }

    @Test
    public void splashSendsASignedInUserToTheAccountScreen() {
        // A stored user name is enough for the splash to treat the user as signed in: it starts
        // AccountFragment and finishes itself.
        MDRSAuthPreferences.Instance.setUserName("signedin");
        Activity splash = open(new Intent(app, SplashActivity.class));
        assertEquals(AccountFragment.class.getName(), fragmentOf(nextStarted()));
        assertTrue(splash.isFinishing());
    }

    @Test
    public void welcomeShowsOneSlidePerUrlAndDoneOpensRegistration() {
        WelcomeActivity welcome = open(new Intent(app, WelcomeActivity.class));
        // Slide URLs are the site, the device language and /welcome/ followed by 1 to 3; site + 1
        // concatenates to ".../welcome/1".
        String site = "https://www.sms-sync.example/" + Locale.getDefault().getLanguage() + "/welcome/";
        // Done on the last slide opens registration and finishes the welcome activity.
        assertEquals(Arrays.asList(site + 1, site + 2, site + 3), slideUrls(welcome));
        click(welcome.findViewById(com.github.paolorotolo.appintro.R.id.done));
        assertEquals(RegistrationFragment.class.getName(), fragmentOf(nextStarted()));
        assertTrue(welcome.isFinishing());
    }

    @Test
    public void registrationCreatesTheAccountSignsInAndOpensTheAccountWithSetupInstructions() {
        // Suffix in base 36: a nanoTime of 123456789 gives "reg21i3v9"; every digit is lower case,
        // which the upper-casing below relies on.
        String name = "reg" + Long.toString(System.nanoTime(), 36);
        String oldMessages = "messages/" + APP + "/" + name;
        // Messages left under the new name from an earlier install must be deleted by the sign-up;
        // this is awaited as null below.
        StandIns.firebasePut(oldMessages, "{\"1\":{\"body\":\"from an earlier install\"}}");
        ContentValues apn = new ContentValues();
        // A current APN of type default,mms supplies the MMSC that sign-up copies into
        // MMSApnSettings.
        apn.put(Telephony.Carriers.TYPE, "default,mms");
        apn.put(Telephony.Carriers.MMSC, "http://mmsc.carrier.test");
        apn.put(Telephony.Carriers.CURRENT, 1);
        app.getContentResolver().insert(Telephony.Carriers.CONTENT_URI, apn);

        // the device's account: the form offers it, and the default goes unless another is chosen
        shadowOf(AccountManager.get(app)).addAccount(new Account(name + "@mail.test", "com.google"));
        Activity form = open(screen(RegistrationFragment.class));
        // The name is typed in upper case, yet the stored user name equals the lower-case name, so
        // the form folds case.
        type(form, R.id.username, name.toUpperCase());
        // No email is typed, so the address of the device account added above becomes the user's
        // email.
        type(form, R.id.password, "secret");
        type(form, R.id.password_confirm, "secret");
        click(form.findViewById(R.id.create_account_button));

        Intent account = nextStarted();
        assertEquals(AccountFragment.class.getName(), fragmentOf(account));
        assertEquals(name, MDRSAuthPreferences.Instance.getUserName());
        // The server record carries the device account's address as the email.
        assertEquals(name + "@mail.test", StandIns.commons().getUser(name).get("email").getAsString());
        JsonArray pushes = StandIns.commons().getUser(name).getAsJsonArray("pushRegistrations");
        // Sign-up registers exactly one push token, this device's GCM token.
        assertEquals(1, pushes.size());
        assertEquals(GCMLocalPreferences.getInstance().getGCMRegistrationToken(),
                pushes.get(0).getAsJsonObject().get("token").getAsString());
        assertEquals("http://mmsc.carrier.test", MMSApnSettings.Instance.getMMSC());
        // Sign-up caches the roster and uploads both contact lists; this work runs in the
        // background and is polled for up to 30 s.
        StandIns.await("contact caches and uploads", 30, () -> StandIns.commons().getStoredObjects(name).keySet().containsAll(Arrays.asList(
                "xmpp-cache/roster.xml", "contacts_with_phone_numbers.json", "contacts_with_email_addresses.json")));
        StandIns.awaitFirebase(oldMessages, "null", 10);
        // Sign-up also starts the sync service.
        assertTrue(startedService(SyncService.class) != null);

        // Opening the started account screen goes straight on to the setup instruction picker.
        open(account);
        assertEquals(SetupInstructionPickerFragment.class.getName(), fragmentOf(nextStarted()));
    }

    @Test
    public void rejectedSignUpShowsTheServersMessageAndTheLinksOpen() {
        Activity form = open(screen(RegistrationFragment.class));
        String dotted = "rej." + Long.toString(System.nanoTime(), 36); // no Firebase key can hold a '.'
        type(form, R.id.username, dotted);
        type(form, R.id.email, "rej@mail.test");
        type(form, R.id.password, "secret");
        type(form, R.id.password_confirm, "secret");
        click(form.findViewById(R.id.create_account_button));
        // The server's refusal is shown verbatim, no user is created and nothing is signed in.
        dialog("A username has 3 to 30 letters, digits, '_' or '-'.");
        assertNull(StandIns.commons().getUser(dotted));
        assertNull(MDRSAuthPreferences.Instance.getUserName());

        // With a fresh valid name but a confirmation that differs, the mismatch message is shown
        // instead.
        type(form, R.id.username, "rej" + Long.toString(System.nanoTime(), 36));
        type(form, R.id.password_confirm, "secrets");
        click(form.findViewById(R.id.create_account_button));
        dialog("The passwords do not match.");

        // The policy and terms links start view intents for the configured pages.
        click(form.findViewById(R.id.privacy_policy));
        assertEquals("https://www.sms-sync.example/privacy", nextStarted().getDataString());
        click(form.findViewById(R.id.terms_of_service));
        assertEquals("https://www.sms-sync.example/terms", nextStarted().getDataString());
        click(form.findViewById(R.id.signIn));
        // Sign in swaps the fragment inside the same activity rather than starting a new one, so
        // the fragment is polled.
        StandIns.await("login screen", 30, () -> fragment(form) instanceof LoginFragment);
    }

    @Test
    public void loginShowsTheServersMessageForAWrongPasswordAndSignsInByUserNameWithDomain() throws Exception {
        // newUser returns a user whose password is the "secret" used for the successful attempt
        // below.
        String name = SignedIn.newUser("log");
        Activity login = open(screen(LoginFragment.class));
        // The first attempt uses a mail address with a wrong password, and the server's message is
        // shown.
        type(login, R.id.usernameOrEmail, name + "@mail.test");
        type(login, R.id.password, "wrong");
        click(login.findViewById(R.id.login_button));
        dialog("The username/email or password is incorrect.");

        // The upper-case name with the service's own domain signs in, and the stored user name is
        // the plain lower-case name.
        type(login, R.id.usernameOrEmail, name.toUpperCase() + "@sms-sync.example");
        type(login, R.id.password, "secret");
        click(login.findViewById(R.id.login_button));
        Intent account = nextStarted();
        assertEquals(AccountFragment.class.getName(), fragmentOf(account));
        // After a login, the account screen is asked to start the setup instructions through this
        // extra.
        assertTrue(fragmentExtrasOf(account).getBoolean(AccountFragment.EXTRA_START_SETUP_INSTRUCTIONS));
        assertEquals(name, MDRSAuthPreferences.Instance.getUserName());
    }

    @Test
    public void forgotPasswordSendsTheResetRequestForTheChosenAddress() throws Exception {
        String name = SignedIn.newUser("pw");
        // The device account is added so the address dialog lists it as item 0.
        shadowOf(AccountManager.get(app)).addAccount(new Account(name + "@mail.test", "com.google"));
        Activity login = open(screen(LoginFragment.class));
        click(login.findViewById(R.id.forgotPassword));
        AlertDialog ask = dialog("What's your email address?");
        // Picking the address and confirming both run on the main thread, since they drive the
        // dialog's views.
        onMain(() -> {
            ask.getListView().performItemClick(null, 0, 0);
            ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        });
        dialog("We have sent reset password instructions to " + name + "@mail.test");
        JsonArray requests = StandIns.commons().getResetPasswordRequests();
        // Only the newest reset request is checked, because earlier tests may have left others.
        assertEquals(name, requests.get(requests.size() - 1).getAsJsonObject().get("username").getAsString());
    }

    @Test
    public void dozeRequestAsksTheSystemAndClosesOnceWhitelisted() {
        // The request screen shows its button only while the app is not whitelisted, so that state
        // is set first.
        notWhitelistedFromDoze();
        ActivityController<FragmentContainerActivity> request = launch(screen(DozeModeWhitelistRequestFragment.class));
        click(request.get().findViewById(R.id.request_dozemode_whitelist_button));
        Intent asked = nextStarted();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, asked.getAction());
        // The system request targets this package through a package: URI.
        assertEquals("package:" + app.getPackageName(), asked.getDataString());

        // Once the power manager reports the app as whitelisted, a pause and resume makes the
        // screen finish itself.
        shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        onMain(() -> request.pause().resume());
        assertTrue(request.get().isFinishing());
    }
}
