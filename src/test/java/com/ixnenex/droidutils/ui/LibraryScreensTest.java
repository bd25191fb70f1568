/*
 * Drives the library's splash, welcome and settings screens under Robolectric, starting each
 * activity as a host app's manifest would and reading what it starts next from the shadow
 * application. Each test first gets a configured AppDelegate from TestApp.configured(), then idles
 * the main looper so posted work has run before the assertions. The settings test clicks list rows
 * by position and checks the intents, dialogs and billing extras they produce. The colors test
 * also checks how FragmentContainerActivity goes back to a fragment already on its back stack.
 * editText searches a dialog's view tree for the input field the promo-code row shows.
 */
package com.ixnenex.droidutils.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.vending.billing.InAppBillingService;
import com.ixnenex.droidutils.R;
import com.ixnenex.droidutils.api.mdrscommons.BillingSku;
import com.ixnenex.droidutils.auth.MDRSAuthPreferences;
import com.ixnenex.droidutils.billing.BillingTest;
import com.ixnenex.droidutils.ui.fragments.MDRSAppSettingsFragment;
import com.ixnenex.droidutils.ui.fragments.MDRSCommonsApiBillingFragment;
import com.ixnenex.droidutils.ui.fragments.ShareFragment;
import com.ixnenex.droidutils.ui.fragments.WebBrowserFragment;
import com.ixnenex.sms_over_xmpp.AppDelegate;
import com.ixnenex.sms_over_xmpp.ui.WelcomeActivity;

import fr.castorflex.android.smoothprogressbar.SmoothProgressDrawable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;

import java.util.function.Supplier;

import standin.SignedIn;
import standin.StandIns;
import standin.TestApp;

/** The library's own start screens and settings, started as a library caller's manifest would start them. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class LibraryScreensTest {

    @Test
    public void splashSendsANewUserToTheWelcomeWhoseSlidesShowTheConfiguredPages() throws Exception {
        AppDelegate app = TestApp.configured();
        // With no stored user name, the splash finishes itself and starts WelcomeActivity, as the
        // next two assertions check.
        MDRSAuthPreferences.Instance.setUserName(null);
        MDRSSplashActivity splash = Robolectric.buildActivity(MDRSSplashActivity.class).setup().get();
        // Idling the main looper runs posted work, so the splash has finished and recorded its
        // next start before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(splash.isFinishing());
        // getNextStartedActivity removes the oldest recorded start intent, so each call in these
        // tests consumes exactly one intent.
        assertEquals(WelcomeActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // The welcome activity is built directly rather than from the captured intent.
        FragmentActivity welcome = Robolectric.buildActivity(MDRSWelcomeActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The first fragment in the manager is the first slide, and its WebView must have loaded
        // the configured first welcome page.
        Fragment first = welcome.getSupportFragmentManager().getFragments().get(0);
        assertTrue(first instanceof WebBrowserFragment);
        WebView page = first.getView().findViewById(R.id.webView);
        assertEquals("https://www.sms-sync.example/en/welcome/1", shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void settingsRowsShareOpenPagesMailAndRedeemAPromoCode() throws Exception {
        AppDelegate app = TestApp.configured();
        SignedIn.user("u");
        // getStartWithFragmentBundle packs the fragment class, the flag and the extras that the
        // container reads; the same extra keys are read back from the intents started below.
        Intent intent = new Intent(app, FragmentContainerActivity.class).putExtras(
                FragmentContainerActivity.getStartWithFragmentBundle(MDRSAppSettingsFragment.class, true, null));
        FragmentActivity host = Robolectric.buildActivity(FragmentContainerActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The settings fragment's root view is the ListView itself, which is why the cast holds;
        // seven rows are expected.
        ListView rows = (ListView) host.getSupportFragmentManager().findFragmentById(R.id.fragment_container).getView();
        assertEquals(7, rows.getCount());

        // performItemClick with a null view passes only the position and the id; row 0 starts
        // another container whose fragment class extra names ShareFragment.
        rows.performItemClick(null, 0, 0);
        assertEquals(ShareFragment.class.getName(), shadowOf(app).getNextStartedActivity()
                .getStringExtra("fragment_container_fragment_class"));
        // Row 1 starts a view intent whose data string is the FAQ page.
        rows.performItemClick(null, 1, 1);
        assertEquals("https://www.sms-sync.example/faq", shadowOf(app).getNextStartedActivity().getDataString());
        // Row 6 composes a mail: the scheme-specific part of its data URI is the support address,
        // and the subject is an extra.
        rows.performItemClick(null, 6, 6);
        Intent mail = shadowOf(app).getNextStartedActivity();
        assertEquals("support@sms-sync.example", mail.getData().getSchemeSpecificPart());
        assertEquals("Help with SMS over XMPP", mail.getStringExtra(Intent.EXTRA_SUBJECT));

        // Row 2 opens an input dialog; typing a code and pressing the positive button leads to the
        // start of a billing screen.
        rows.performItemClick(null, 2, 2);
        AlertDialog input = (AlertDialog) ShadowDialog.getLatestDialog();
        editText(input.getWindow().getDecorView()).setText("HALFPRICE");
        input.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The billing start is polled for, with a bound of 10, instead of being read once right
        // after the click.
        Intent billing = StandIns.poll(10, () -> shadowOf(app).getNextStartedActivity());
        assertEquals(MDRSCommonsApiBillingFragment.class.getName(), billing.getStringExtra("fragment_container_fragment_class"));
        // The promo SKU travels as the first element of a parcelable array inside the nested
        // fragment extras bundle.
        BillingSku promo = (BillingSku) billing.getBundleExtra("fragment_container_fragment_extras")
                .getParcelableArray(MDRSCommonsApiBillingFragment.EXTRA_PROMO_BILLING_SKU_ARRAY)[0];
        assertEquals("pro_lifetime_promo", promo.getSku());

        // the store's billing service answers unpaid: nothing to restore
        BillingTest.installStore(new InAppBillingService());
        rows.performItemClick(null, 3, 3);
        // Returns null while the latest dialog has no message view, so polling before the result
        // dialog exists yields null instead of throwing.
        Supplier<String> shown = () -> {
            TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
            return message == null ? null : message.getText().toString();
        };
        // The poll's return value is ignored; the assertion after it does the check once the wait
        // ends.
        StandIns.poll(10, () -> "No previous purchase found.".equals(shown.get()));
        assertEquals("No previous purchase found.", shown.get());
    }

    @Test
    public void settingsWithoutConfiguredColorsAndGoingBackToAFragment() throws Exception {
        AppDelegate app = TestApp.configured();
        // With null application colors the settings still show seven rows, and the progress bar
        // below still gets an opaque first color.
        app.getMdrsApplication().setApplicationColors(null);
        Intent intent = new Intent(app, FragmentContainerActivity.class).putExtras(
                FragmentContainerActivity.getStartWithFragmentBundle(MDRSAppSettingsFragment.class, true, null));
        FragmentContainerActivity host = Robolectric.buildActivity(FragmentContainerActivity.class, intent).setup().get();
        FragmentManager fragments = host.getSupportFragmentManager();
        assertEquals(7, ((ListView) fragments.findFragmentById(R.id.fragment_container).getView()).getCount());

        // settings, then a page and settings again on the back stack; asking for each one below
        // without stacking goes back to it
        String settings = MDRSAppSettingsFragment.class.getName(), page = Fragment.class.getName();
        // After these two stacked calls, the order is settings, page, settings. Asking for the
        // page without stacking leaves 1 back-stack entry; asking for settings then leaves 0
        // entries and a single fragment.
        host.replaceWithFragment(page, null, true);
        host.replaceWithFragment(settings, null, true);
        // executePendingTransactions runs the commits now, so the back-stack counts reflect each
        // call.
        fragments.executePendingTransactions();
        host.replaceWithFragment(page, null, false);
        fragments.executePendingTransactions();
        assertEquals(1, fragments.getBackStackEntryCount());
        host.replaceWithFragment(settings, null, false);
        fragments.executePendingTransactions();
        assertEquals(0, fragments.getBackStackEntryCount());
        assertEquals(1, fragments.getFragments().size());

        ProgressBar bar = new ProgressBar(host);
        ProgressBarUtils.makeSmootProgressBar(host, bar);
        // Alpha 0xff means the drawable's first color is fully opaque, even though no application
        // colors are configured.
        assertEquals(0xff, Color.alpha(((SmoothProgressDrawable) bar.getIndeterminateDrawable()).getColors()[0]));
    }

    /**
     * A depth-first search that returns the first EditText in the tree, or null; for a view that
     * is not a group, the loop condition stops at once.
     */
    private static EditText editText(View view) {
        if (view instanceof EditText) return (EditText) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = editText(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }
}
