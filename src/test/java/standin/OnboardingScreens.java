package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.github.paolorotolo.appintro.AppIntro2;
import com.ixnenex.droidutils.AppDelegateBase.MDRSAppInitializedEvent;
import com.ixnenex.droidutils.api.mdrscommons.LoginRequest;
import com.ixnenex.droidutils.api.mdrscommons.MDRSCommonsApi;
import com.ixnenex.droidutils.api.mdrscommons.User;
import com.ixnenex.droidutils.gcm.GCMUtils;
import com.ixnenex.droidutils.ui.FragmentContainerActivity;
import com.ixnenex.sms_over_xmpp.AppDelegate;
import com.ixnenex.sms_over_xmpp.R;
import com.ixnenex.sms_over_xmpp.core.UserProvider;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.device.DeviceStandIns;

/**
 * The system's and the user's part for the onboarding and account screens, in the
 * INSTRUMENTATION_TEST looper mode: starts the activities the app asks for, taps and types on the
 * main thread, waits for what the app does on its own threads and finds the dialogs it shows.
 */
public final class OnboardingScreens {
    public static final String APP = "sync_for_apple_messages";

    private OnboardingScreens() {
    }

    /** The app started against the stand-ins on a device with its system providers, its configuration loaded. */
    public static AppDelegate start() {
        AppDelegate app = TestApp.start();
        DeviceStandIns.install();
        await("the configuration", () -> EventBus.getDefault().getStickyEvent(MDRSAppInitializedEvent.class) != null);
        return app;
    }

    public static void await(String what, BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 30_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("no " + what);
            }
            StandIns.sleep(50);
            InstrumentationRegistry.getInstrumentation().waitForIdleSync();
        }
    }

    /** The next activity start the app asked for. */
    public static Intent nextStarted() {
        Application app = RuntimeEnvironment.getApplication();
        Intent[] next = new Intent[1];
        await("activity start", () -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
        return next[0];
    }

    /** The last start of the service class the app asked for so far, or null. */
    public static Intent startedService(Class<?> service) {
        Intent next, last = null;
        while ((next = shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (next.getComponent() != null && next.getComponent().getClassName().equals(service.getName())) {
                last = next;
            }
        }
        return last;
    }

    public static String fragmentOf(Intent intent) {
        return intent.getStringExtra("fragment_container_fragment_class");
    }

    public static Bundle fragmentExtrasOf(Intent intent) {
        return intent.getBundleExtra("fragment_container_fragment_extras");
    }

    public static Intent screen(Class<? extends Fragment> fragment) {
        return new Intent(RuntimeEnvironment.getApplication(), FragmentContainerActivity.class)
                .putExtras(FragmentContainerActivity.getStartWithFragmentBundle(fragment, true, null));
    }

    /** Starts the intent's activity as the system does: created, started and resumed. */
    public static <T extends Activity> ActivityController<T> launch(Intent intent) {
        List<ActivityController<T>> started = new ArrayList<>();
        InstrumentationRegistry.getInstrumentation().runOnMainSync(() -> {
            try {
                @SuppressWarnings("unchecked")
                Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
                started.add(Robolectric.buildActivity(type, intent).setup());
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        });
        InstrumentationRegistry.getInstrumentation().waitForIdleSync();
        return started.get(0);
    }

    public static <T extends Activity> T open(Intent intent) {
        return OnboardingScreens.<T>launch(intent).get();
    }

    /** Opens the activity the app started next. */
    public static <T extends Activity> T follow() {
        return open(nextStarted());
    }

    @SuppressWarnings("unchecked")
    public static <T extends Fragment> T fragment(Activity host) {
        return (T) ((FragmentActivity) host).getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    public static List<String> slideUrls(AppIntro2 intro) {
        FragmentPagerAdapter slides = (FragmentPagerAdapter) intro.getPager().getAdapter();
        List<String> urls = new ArrayList<>();
        for (int i = 0; i < slides.getCount(); i++) {
            urls.add(slides.getItem(i).getArguments().getString("web_browser_fragment_url"));
        }
        return urls;
    }

    public static void click(View view) {
        InstrumentationRegistry.getInstrumentation().runOnMainSync(view::performClick);
    }

    public static void type(Activity screen, int field, String text) {
        InstrumentationRegistry.getInstrumentation().runOnMainSync(() -> ((TextView) screen.findViewById(field)).setText(text));
    }

    public static String text(Activity screen, int view) {
        return ((TextView) screen.findViewById(view)).getText().toString();
    }

    /** The shown alert dialog that has the text, waited for. */
    public static AlertDialog dialog(String text) {
        AlertDialog[] found = new AlertDialog[1];
        await("dialog showing " + text, () -> {
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                if (dialog instanceof AlertDialog && dialog.isShowing() && shows(dialog.getWindow().getDecorView(), text)) {
                    found[0] = (AlertDialog) dialog;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    private static boolean shows(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) {
            return true;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (shows(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    /** The device has the system's battery-optimization request screen, and the app is not exempt yet. */
    public static void notWhitelistedFromDoze() {
        Intent request = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
                .setData(Uri.parse("package:" + RuntimeEnvironment.getApplication().getPackageName()));
        ResolveInfo settings = new ResolveInfo();
        settings.activityInfo = new ActivityInfo();
        settings.activityInfo.packageName = "com.android.settings";
        settings.activityInfo.name = "com.android.settings.RequestIgnoreBatteryOptimizations";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(request, settings);
    }

    /** A new user at the commons stand-in, password "secret", e-mail NAME@mail.test; not signed in. */
    public static String newUser(String prefix) throws Exception {
        String name = prefix + Long.toString(System.nanoTime(), 36);
        User user = new User();
        user.setApplicationName(APP);
        user.setUsername(name);
        user.setEmail(name + "@mail.test");
        user.setPassword("secret");
        if (!AppDelegate.getInstance().getMdrsCommonsApi().saveUser(APP, user).execute().isSuccess()) {
            throw new IllegalStateException("sign-up of " + name + " refused");
        }
        return name;
    }

    /** A new user signed in as the sign-up screen does it: GCM token, login, UserProvider.handleLogin. */
    public static String signUp(String prefix) throws Exception {
        GCMUtils.registerGCM(AppDelegate.getInstance()).get();
        String name = newUser(prefix);
        LoginRequest login = new LoginRequest();
        login.setUsernameOrEmail(name);
        login.setPassword("secret");
        User user = new User();
        user.setUsername(name);
        user.setEmail(name + "@mail.test");
        MDRSCommonsApi api = AppDelegate.getInstance().getMdrsCommonsApi();
        UserProvider.handleLogin(APP, user, api.login(APP, login).execute().body().getResult());
        return name;
    }
}
