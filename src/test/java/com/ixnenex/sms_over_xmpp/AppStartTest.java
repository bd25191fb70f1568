/*
 * Checks that the manifest-created Application is the AppDelegate singleton and that startup set
 * up the Facebook SDK, the Firebase client and a single CleverTap analytics provider. It then
 * resolves the package's launch intent, starts that activity, and checks the splash layout's logo
 * view.
 */
package com.ixnenex.sms_over_xmpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ImageView;

import com.facebook.FacebookSdk;
import com.ixnenex.droidutils.analytics.CleverTapAnalyticsProvider;
import com.ixnenex.sms_over_xmpp.repositories.firebase.FirebaseClient;
import com.ixnenex.sms_over_xmpp.ui.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app as the manifest starts it: its Application, then the launcher's splash screen. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void manifestStartsAppDelegateAndSplash() {
        AppDelegate app = (AppDelegate) RuntimeEnvironment.getApplication();
        // The application Robolectric created from the manifest must be the same object that the
        // static accessor returns.
        assertSame(app, AppDelegate.getInstance());
        assertTrue(FacebookSdk.isInitialized());
        assertNotNull(FirebaseClient.Instance.getFirebaseRef());
        assertTrue(app.getAnalyticsProvider() instanceof CleverTapAnalyticsProvider);
        // Two calls return the same object, so the provider is created once and kept, not built
        // per call.
        assertSame(app.getAnalyticsProvider(), app.getAnalyticsProvider());

        // The launch intent is resolved from the manifest, so this also checks that SplashActivity
        // is the declared launcher.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(SplashActivity.class.getName(), launch.getComponent().getClassName());
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        assertTrue(splash.findViewById(R.id.appLogo) instanceof ImageView);
    }
}
