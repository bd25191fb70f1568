package com.ixnenex.sms_over_xmpp;

import com.facebook.FacebookSdk;
import com.ixnenex.droidutils.AppDelegateBase;
import com.ixnenex.droidutils.analytics.AnalyticsProvider;
import com.ixnenex.droidutils.analytics.CleverTapAnalyticsProvider;
import com.ixnenex.sms_over_xmpp.repositories.firebase.FirebaseClient;
import com.ixnenex.sms_over_xmpp.ui.WelcomeActivity;

/**
 * The app's Application: on top of what AppDelegateBase sets up, it starts the Facebook SDK that
 * the share screen uses, the analytics provider and the Firebase client.
 */
public class AppDelegate extends AppDelegateBase {

    private AnalyticsProvider mAnalyticsProvider;

    public static AppDelegate getInstance() {
        return (AppDelegate) AppDelegateBase.getInstance();
    }

    @Override
    public void onCreate() {
        super.onCreate();

        FacebookSdk.sdkInitialize(getApplicationContext());

        // Analytics calls come before any sign-in (the splash's upgrade prompt) and after a
        // restart, so the provider is ready from the start; sign-in initializes it again.
        getAnalyticsProvider().initialize(this);

        // After super.onCreate, which installs the default EventBus that the client registers on.
        FirebaseClient.Instance.initialize();
    }

    /**
     * Created once, on first use: the provider registers for activity callbacks when built.
     */
    @Override
    public synchronized AnalyticsProvider getAnalyticsProvider() {
        if (mAnalyticsProvider == null) {
            mAnalyticsProvider = new CleverTapAnalyticsProvider(this);
        }
        return mAnalyticsProvider;
    }

    /**
     * Where the library's splash sends a signed-out user: the app's welcome flow.
     */
    @Override
    public Class<?> getWelcomeActivityClass() {
        return WelcomeActivity.class;
    }

    @Override
    protected boolean crashlyticsEnabled() {
        return true;
    }

    /**
     * Loggly's sending stays off until the server's enable_loggly push switches it on.
     */
    @Override
    protected String getLogglyToken() {
        return getString(R.string.loggly_token);
    }

    @Override
    public boolean isDebug() {
        return BuildConfig.DEBUG;
    }

    @Override
    protected String getMDRSAppName() {
        return "sync_for_apple_messages";
    }
}
