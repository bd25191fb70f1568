/*
 * Launch screen that waits for the app's initialisation result and routes the user from it. It
 * subscribes to the sticky MDRSAppInitializedEvent only when the Play services check passes in
 * onStart, and unsubscribes in onStop. A successful result shows the configured logo and then
 * forces an upgrade, opens the welcome intro for users with no stored name, or opens the account
 * screen. A failed result shows an error whose button ends the process.
 */
package com.ixnenex.sms_over_xmpp.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.widget.ImageView;

import com.ixnenex.droidutils.AppDelegateBase;
import com.ixnenex.droidutils.ApplicationUtils;
import com.ixnenex.droidutils.StringUtils;
import com.ixnenex.droidutils.analytics.AnalyticsProvider;
import com.ixnenex.droidutils.api.mdrscommons.MDRSApplication;
import com.ixnenex.droidutils.auth.MDRSAuthPreferences;
import com.ixnenex.droidutils.gcm.GCMUtils;
import com.ixnenex.droidutils.ui.ActivityBase;
import com.ixnenex.droidutils.ui.DialogUtils;
import com.ixnenex.droidutils.ui.FragmentContainerActivity;
import com.ixnenex.sms_over_xmpp.AppDelegate;
import com.ixnenex.sms_over_xmpp.R;
import com.ixnenex.sms_over_xmpp.ui.fragments.AccountFragment;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SplashActivity extends ActivityBase {
    /**
     * Tracks whether onStart registered with EventBus, so onStop unregisters only in that case.
     */
    private boolean mRegistered;

    private ImageView appLogo;
    private static final AnalyticsProvider mAnalyticsProvider = AppDelegate.getInstance().getAnalyticsProvider();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.splash_activity);

        appLogo = (ImageView) findViewById(R.id.appLogo);
    }

    @Override
    protected void onStart() {
        super.onStart();
        
        // When the check fails no subscription is made, so no routing happens until a later
        // onStart passes it.
        if (GCMUtils.checkPlayServices(this)) {
            EventBus.getDefault().register(this);
            mRegistered = true;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (mRegistered) {
            EventBus.getDefault().unregister(this);
            mRegistered = false;
        }
    }

    /**
     * Being sticky, an init event posted before registration is delivered right after onStart
     * registers, so routing happens even if initialisation finished before the splash appeared.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onMessageEvent(AppDelegateBase.MDRSAppInitializedEvent event) {
        if (event.isSuccess()) {
            MDRSApplication mdrsApplication = AppDelegate.getInstance().getMdrsApplication();
            ImageLoader.getInstance().displayImage(mdrsApplication.getLogo_url(), appLogo);

            // The server's latest production version code is compared with the installed one: 12
            // against an installed 11 blocks the app behind the upgrade dialog, while 11 or lower
            // continues normally.
            if (mdrsApplication.getLatestProductionVersion() > ApplicationUtils.getVersionCode()) {
                mAnalyticsProvider.recordAction("prompted_force_upgrade");
                displayUpgradeDialog();
            } else {
                // A blank stored user name means no one has signed in, so the welcome intro opens
                // instead of the account screen; either way the splash finishes.
                if (StringUtils.isBlank(MDRSAuthPreferences.Instance.getUserName())) {
                    Intent intent = new Intent(this, WelcomeActivity.class);
                    startActivity(intent);
                } else {
                    FragmentContainerActivity.startWithFragment(this, AccountFragment.class);
                }
                finish();
            }
        } else {
            // Pressing the dialog button closes the splash and calls System.exit(0), ending the
            // whole process.
            DialogUtils.showErrorOnUIThread(this, "Unable to perform your request.\nPlease make sure your device is connected to the internet. \n\nPlease contact us if you think you are receiving this message in error", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                    System.exit(0);
                }
            });
        }
    }

    /**
     * The dialog cannot be cancelled, so the only way out is OK, which opens the store listing and
     * finishes the splash.
     */
    private void displayUpgradeDialog() {
        Drawable icon = ContextCompat.getDrawable(this, android.R.drawable.ic_dialog_info);

        AlertDialog alert = new AlertDialog.Builder(this)
                .setIcon(icon)
                .setMessage("There's a new version available on the Google Play Store. \n\nYou must upgrade to continue using the app. \n\n\nClick OK to upgrade the app.")
                .setCancelable(false)
                .setNeutralButton("OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                ApplicationUtils.openPlayStore(SplashActivity.this);
                                finish();
                            }
                        }).create();
        alert.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled result for the Play services request closes the splash. Every other result is ignored.
        if (requestCode == GCMUtils.PLAY_SERVICES_RESOLUTION_REQUEST) {
            if (resultCode == RESULT_CANCELED) {
                finish();
                return;
            }
        }
    }
}
