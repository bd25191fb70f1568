/*
 * First-run intro that turns each of the app configuration's welcome instruction URLs into a
 * web-page slide, with {lang} replaced by the device language code. A null URL list adds no
 * slides. Done opens the registration screen and finishes this activity so it is not kept in the
 * back stack.
 */
package com.ixnenex.sms_over_xmpp.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.WindowManager;

import com.github.paolorotolo.appintro.AppIntro2;
import com.ixnenex.droidutils.api.mdrscommons.MDRSApplication;
import com.ixnenex.droidutils.ui.FragmentContainerActivity;
import com.ixnenex.sms_over_xmpp.AppDelegate;
import com.ixnenex.sms_over_xmpp.ui.fragments.RegistrationFragment;
import com.ixnenex.sms_over_xmpp.ui.fragments.WebBrowserFragment;

import java.util.List;
import java.util.Locale;

public class WelcomeActivity extends AppIntro2 {

    @Override
    public void init(Bundle savedInstanceState) {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        MDRSApplication mdrsApp = AppDelegate.getInstance().getMdrsApplication();

        if (mdrsApp.getWelcome_instructions_urls() != null) {
            List<String> tutorialUrls = mdrsApp.getWelcome_instructions_urls();
            for (String url: tutorialUrls) {
                // For example, with language "de", ".../{lang}/intro" becomes ".../de/intro"; URLs
                // without the placeholder are used unchanged.
                url = url.replace("{lang}", Locale.getDefault().getLanguage());

                Bundle bundle = new Bundle();
                bundle.putString("web_browser_fragment_url", url);

                Fragment fragment = Fragment.instantiate(this, WebBrowserFragment.class.getName(), bundle);
                addSlide(fragment);
            }
        }
    }

    @Override
    public void onSlideChanged() {

    }

    @Override
    public void onNextPressed() {

    }

    @Override
    public void onDonePressed() {
        FragmentContainerActivity.startWithFragment(this, RegistrationFragment.class);
        finish();
    }
}
