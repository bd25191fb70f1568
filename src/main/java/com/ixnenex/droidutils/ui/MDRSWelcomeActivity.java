/*
 * Intro screen that builds one web-page slide per configured welcome URL and keeps the screen
 * awake while it shows; the slide callbacks do nothing.
 */
package com.ixnenex.droidutils.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.WindowManager;

import com.github.paolorotolo.appintro.AppIntro2;
import com.ixnenex.droidutils.AppDelegateBase;
import com.ixnenex.droidutils.api.mdrscommons.MDRSApplication;
import com.ixnenex.droidutils.ui.fragments.WebBrowserFragment;

import java.util.List;
import java.util.Locale;

public class MDRSWelcomeActivity extends AppIntro2 {

    @Override
    public void init(Bundle savedInstanceState) {

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        MDRSApplication application = AppDelegateBase.getInstance().getMdrsApplication();

        // With no URL list, no slides are added.
        if (application.getWelcome_instructions_urls() != null) {
            List<String> urls = application.getWelcome_instructions_urls();
            for (String url : urls) {
                // {lang} becomes the device's language code, for example "en", so each page can be
                // localized; reassigning the loop variable leaves the list itself unchanged.
                url = url.replace("{lang}", Locale.getDefault().getLanguage());
                final Bundle extras = new Bundle();
                extras.putString("web_browser_fragment_url", url);
                Fragment webBrowserFragment = Fragment.instantiate(this, WebBrowserFragment.class.getName(), extras);

                addSlide(webBrowserFragment);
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
    }


}
