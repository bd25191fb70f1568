package com.ixnenex.droidutils.ui;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.Spanned;

import com.ixnenex.droidutils.AppDelegateBase;
import com.ixnenex.droidutils.api.mdrscommons.MDRSApplication;

/**
 * Base Activity for use throughout the App
 * Manages application color scheme on ActionBar
 */

public class ActivityBase extends AppCompatActivity {

    /**
     * Resolved when the activity is constructed, so the app delegate must already hold the MDRS
     * application by then.
     */
    private MDRSApplication mMdrsApplication = AppDelegateBase.getInstance().getMdrsApplication();

    protected boolean getBoolExtra(String key) {
        return getIntent() != null ? getIntent().getBooleanExtra(key, false) : false;
    }

    @Override protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Runs after onCreate, so the layout's action bar exists by now. Without an action bar or
        // configured colors, no colors are applied.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null && mMdrsApplication.getApplicationColors() != null) {
            // Color.parseColor throws IllegalArgumentException on a color string it cannot parse.
            int primaryColor = Color.parseColor(mMdrsApplication.getApplicationColors().getPrimaryColor());
            int secondaryColor = Color.parseColor(mMdrsApplication.getApplicationColors().getSecondaryColor());
            String currentTitle = actionBar.getTitle().toString();
            Spanned coloredTitle = Html.fromHtml(String.format("<font color=\"#%06X\">%s</font>", 0xFFFFFF & secondaryColor, currentTitle));
            actionBar.setBackgroundDrawable(new ColorDrawable(primaryColor));
            actionBar.setTitle(coloredTitle);
        }
    }
}
