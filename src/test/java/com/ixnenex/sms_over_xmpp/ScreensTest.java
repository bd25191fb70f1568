package com.ixnenex.sms_over_xmpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.ixnenex.droidutils.ui.FragmentContainerActivity;
import com.ixnenex.droidutils.ui.fragments.DozeModeWhitelistRequestFragment;
import com.ixnenex.droidutils.ui.fragments.MDRSCommonsApiBillingFragment;
import com.ixnenex.droidutils.ui.fragments.MDRSRecommendedAppsFragment;
import com.ixnenex.droidutils.ui.fragments.ShareFragment;
import com.ixnenex.sms_over_xmpp.ui.SetupInstructionsActivity;
import com.ixnenex.sms_over_xmpp.ui.WelcomeActivity;
import com.ixnenex.sms_over_xmpp.ui.fragments.AccountFragment;
import com.ixnenex.sms_over_xmpp.ui.fragments.ContactSyncFragment;
import com.ixnenex.sms_over_xmpp.ui.fragments.DebugInfoFragment;
import com.ixnenex.sms_over_xmpp.ui.fragments.InviteEmailFragment;
import com.ixnenex.sms_over_xmpp.ui.fragments.LoginFragment;
import com.ixnenex.sms_over_xmpp.ui.fragments.MMSSettingsFragment;
import com.ixnenex.sms_over_xmpp.ui.fragments.RegistrationFragment;
import com.ixnenex.sms_over_xmpp.ui.fragments.SettingsFragment;
import com.ixnenex.sms_over_xmpp.ui.fragments.SetupInstructionPickerFragment;
import com.ixnenex.sms_over_xmpp.ui.fragments.TrialExpiredFragment;
import com.ixnenex.sms_over_xmpp.ui.fragments.WebBrowserFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;

import java.util.ArrayList;
import java.util.Arrays;

import standin.SignedIn;
import standin.TestApp;

/**
 * Each screen that the app opens, started with the configuration the commons API stand-in serves:
 * it shows its own layout, whose views have the types the code casts them to.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class ScreensTest {

    @Test
    public void everyScreenOpensWithItsLayout() throws Exception {
        AppDelegate app = TestApp.start();
        // The welcome's three slides come from this fetched configuration.
        assertTrue(TestApp.awaitConfig().isSuccess());

        assertSlides(Robolectric.buildActivity(WelcomeActivity.class).setup().get(), 3);
        // A single URL in EXTRA_URLS gives a single slide, so the slide count follows the list's
        // length.
        Intent steps = new Intent(app, SetupInstructionsActivity.class).putStringArrayListExtra(
                SetupInstructionsActivity.EXTRA_URLS, new ArrayList<>(Arrays.asList("http://localhost/1")));
        assertSlides(Robolectric.buildActivity(SetupInstructionsActivity.class, steps).setup().get(), 1);

        // Every fragment opened from here on is built with a user signed in.
        SignedIn.user("ann");
        // Each lookup goes through open, which has already asserted that the container shows the
        // requested class.
        assertTrue(open(AccountFragment.class, null).findViewById(R.id.setup_instructions_button) instanceof Button);
        assertTrue(open(LoginFragment.class, null).findViewById(R.id.login_button) instanceof Button);
        assertTrue(open(RegistrationFragment.class, null).findViewById(R.id.create_account_button) instanceof Button);
        assertTrue(open(ContactSyncFragment.class, null).findViewById(R.id.saveButton) instanceof Button);
        assertTrue(open(InviteEmailFragment.class, null).findViewById(R.id.emailButton) instanceof Button);
        assertTrue(open(TrialExpiredFragment.class, null).findViewById(R.id.btnUpgrade) instanceof Button);
        assertTrue(open(DozeModeWhitelistRequestFragment.class, null)
                .findViewById(R.id.request_dozemode_whitelist_button) instanceof Button);
        assertTrue(open(MDRSCommonsApiBillingFragment.class, null).findViewById(R.id.skus_list_view) instanceof ListView);
        // WebBrowserFragment reads its page from the arguments bundle under EXTRA_URL.
        Bundle page = new Bundle();
        page.putString(WebBrowserFragment.EXTRA_URL, "http://localhost/");
        assertTrue(open(WebBrowserFragment.class, page).findViewById(R.id.webView) instanceof WebView);

        // These six screens are lists whose row layout holds a settings_name TextView.
        for (Class<? extends Fragment> list : Arrays.asList(SettingsFragment.class, MMSSettingsFragment.class,
                DebugInfoFragment.class, SetupInstructionPickerFragment.class, MDRSRecommendedAppsFragment.class,
                ShareFragment.class)) {
            ListView rows = (ListView) open(list, null);
            // Asking the adapter for row 0 with no convertView inflates a fresh row without laying
            // out the list; each list needs at least one row here.
            View row = rows.getAdapter().getView(0, null, rows);
            // The simple class name is the failure message, so a failure names the list that
            // broke.
            assertTrue(list.getSimpleName(), row.findViewById(R.id.settings_name) instanceof TextView);
        }
    }

    private static void assertSlides(FragmentActivity intro, int slides) {
        // Idling first lets the intro add its slides before the pager is read; the activity must
        // also not have finished itself.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(intro.isFinishing());
        // The pager id belongs to the AppIntro library's resources, not the app's own R.
        ViewPager pager = intro.findViewById(com.github.paolorotolo.appintro.R.id.view_pager);
        assertEquals(slides, pager.getAdapter().getCount());
        // Every fragment in the manager is treated as a slide, so any other fragment without a
        // webView would fail here.
        for (Fragment slide : intro.getSupportFragmentManager().getFragments()) {
            assertTrue(slide.getView().findViewById(R.id.webView) instanceof WebView);
        }
    }

    /** Opens the fragment as the app does, in FragmentContainerActivity, and returns its view. */
    private static View open(Class<? extends Fragment> type, Bundle args) {
        // The application context is used because no activity exists yet to start from.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FragmentContainerActivity.class).putExtras(
                FragmentContainerActivity.getStartWithFragmentBundle(type, true, args));
        Activity host = Robolectric.buildActivity(FragmentContainerActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        Fragment shown = ((FragmentActivity) host).getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        // The check is exact class equality, so a subclass shown in its place would fail.
        assertEquals(type, shown.getClass());
        // Returns the root view; for the list screens this is the ListView that the caller casts.
        return shown.getView();
    }
}
