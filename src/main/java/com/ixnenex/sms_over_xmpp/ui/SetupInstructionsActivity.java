/*
 * Shows a sequence of web-page slides built from a list of URLs taken from the launching intent,
 * or from saved state when the intent has none. Placeholders in each URL are filled from the
 * locale, the signed-in user and the app's domain. With no URLs the activity finishes at once.
 * Done leads to a battery-optimisation whitelist request when the app is not exempt from Doze.
 */
package com.ixnenex.sms_over_xmpp.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.WindowManager;

import com.github.paolorotolo.appintro.AppIntro2;
import com.ixnenex.droidutils.SystemUtils;
import com.ixnenex.droidutils.api.mdrscommons.MDRSApplication;
import com.ixnenex.droidutils.auth.MDRSAuthPreferences;
import com.ixnenex.droidutils.ui.FragmentContainerActivity;
import com.ixnenex.droidutils.ui.fragments.DozeModeWhitelistRequestFragment;
import com.ixnenex.sms_over_xmpp.AppDelegate;
import com.ixnenex.sms_over_xmpp.ui.fragments.WebBrowserFragment;

import java.util.ArrayList;
import java.util.Locale;

public class SetupInstructionsActivity extends AppIntro2 {
    public static final String EXTRA_URLS = "urls";
    public static final String EXTRA_RETURN_TO_PREVIOUS_SCREEN_ON_DONE = "return_prev_activity_on_done";

    @Override
    public void init(Bundle savedInstanceState) {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);


        MDRSApplication mdrsApp = AppDelegate.getInstance().getMdrsApplication();
        ArrayList<String> urls = null;
        if (getIntent() != null) {
            urls = getIntent().getStringArrayListExtra(EXTRA_URLS);
        }
        // Saved state is read only when the intent carried no list, so an intent list always wins.
        if (urls == null && savedInstanceState != null) {
            urls = savedInstanceState.getStringArrayList(EXTRA_URLS);
        }
        if (urls != null && !urls.isEmpty()) {
            for (String url: urls) {
                url = url.replace("{lang}", Locale.getDefault().getLanguage());
                url = url.replace("{username}", MDRSAuthPreferences.Instance.getUserName() + "@" + mdrsApp.getDomain());
                url = url.replace("{domain}", mdrsApp.getDomain());
                Bundle bundle = new Bundle();
                bundle.putString("web_browser_fragment_url", url);

                Fragment fragment = Fragment.instantiate(this, WebBrowserFragment.class.getName(), bundle);
                addSlide(fragment);
            }
        } else {
            finish();
        }
    }

    @Override
    public void onDonePressed() {
        // When the app is not whitelisted, the request screen opens and this activity stays in the
        // back stack; it finishes only when already whitelisted.
        if (!SystemUtils.isWhitelistedFromDoze()) {
            FragmentContainerActivity.startWithFragment(SetupInstructionsActivity.this, DozeModeWhitelistRequestFragment.class, false, null);
        } else {
            finish();
        }
    }

    @Override
    public void onSlideChanged() {
    }

    @Override
    public void onNextPressed() {
    }
}
