/*
 * Holds a splash screen until a sticky app-initialized event arrives over EventBus, then decides
 * where to go. onStart subscribes only when the Play Services check passes and onStop
 * unsubscribes, with mRegistered pairing the two. On success the handler loads the logo from its
 * URL, then either shows a blocking upgrade dialog when the server's latest production version
 * exceeds the installed version code, or opens the welcome screen when no user name is stored and
 * the setup screen otherwise, and finishes. On failure an error dialog ends the process.
 */
package com.ixnenex.droidutils.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.widget.ImageView;

import com.ixnenex.droidutils.AppDelegateBase;
import com.ixnenex.droidutils.ApplicationUtils;
import com.ixnenex.droidutils.R;
import com.ixnenex.droidutils.StringUtils;
import com.ixnenex.droidutils.api.mdrscommons.MDRSApplication;
import com.ixnenex.droidutils.auth.MDRSAuthPreferences;
import com.ixnenex.droidutils.gcm.GCMUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MDRSSplashActivity extends AppCompatActivity {

    /**
     * Registration depends on the Play Services check, so this flag lets onStop unregister only
     * what onStart actually registered.
     */
    private boolean mRegistered;
    private ImageView appLogo;
    /**
     * Kept so a redelivered sticky event can see the upgrade prompt is already up and neither
     * stacks a second one nor navigates past it.
     */
    private AlertDialog mUpgradeDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mdrs_splash_activity);
        appLogo = (ImageView) findViewById(R.id.appLogo);
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Without a subscription the initialized event is never handled here and the screen stays
        // put; a cancelled Play Services resolution request closes it in onActivityResult.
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
     * sticky = true hands over the last posted event at registration, so initialization that
     * finished before this screen started is still handled; MAIN keeps dialogs and navigation on
     * the UI thread.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onMessageEvent(AppDelegateBase.MDRSAppInitializedEvent event) {
        // Registering again on return redelivers the sticky event; the upgrade dialog already shows.
        if (mUpgradeDialog != null && mUpgradeDialog.isShowing()) {
            return;
        }
        if (event.isSuccess()) {
            final MDRSApplication application = AppDelegateBase.getInstance().getMdrsApplication();
            ImageLoader.getInstance().displayImage(application.getLogo_url(), appLogo);
            // Example: server latest 12, installed code 11, so the upgrade dialog shows and
            // nothing else happens; equal codes proceed to navigation.
            if (application.getLatestProductionVersion() > ApplicationUtils.getVersionCode()) {
                displayUpgradeDialog();
            } else {

                // Both target classes come from the app delegate; a blank stored user name picks
                // the welcome class.
                if (StringUtils.isBlank(MDRSAuthPreferences.Instance.getUserName())) {
                    Intent intent = new Intent(this, AppDelegateBase.getInstance().getWelcomeActivityClass());
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(this, AppDelegateBase.getInstance().getAppSetupActivity());
                    startActivity(intent);
                }
                // Finishing drops the splash from the back stack, so Back from the next screen
                // does not return here.
                finish();
            }
        } else {
            DialogUtils.showErrorOnUIThread(MDRSSplashActivity.this, "Unable to perform your request.\nPlease make sure your device is connected to the internet. \n\nPlease contact us if you think you are receiving this message in error", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                    // System.exit(0) after finish ends the whole process rather than just this
                    // screen.
                    System.exit(0);
                }
            });
        }
    }

    private void displayUpgradeDialog() {
        Drawable infoIcon = ContextCompat.getDrawable(this, android.R.drawable.ic_dialog_info);
        // setCancelable(false) stops Back or outside taps from dismissing it, so OK, which opens
        // the Play Store and finishes, is the only way out.
        mUpgradeDialog = new android.support.v7.app.AlertDialog.Builder(this).setIcon(infoIcon)
                .setMessage("There's a new version available on the Google Play Store. \n\nYou must upgrade to continue using the app. \n\n\nClick OK to upgrade the app.").setCancelable(false)
                .setNeutralButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ApplicationUtils.openPlayStore(MDRSSplashActivity.this);
                        finish();
                    }
                }).show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a cancelled Play Services resolution closes the splash; every other result is left
        // to the base handling.
        if (requestCode == GCMUtils.PLAY_SERVICES_RESOLUTION_REQUEST && resultCode == RESULT_CANCELED) {
            finish();
        }
    }
}
