/*
 * Plays the system's part and the user's part for onboarding tests in the INSTRUMENTATION_TEST
 * looper mode. It reads the activity and service starts that the app recorded on the shadow
 * application, and it starts activities through Robolectric controllers on the main thread, then
 * waits for the looper to go idle. Clicks and typing go through StandIns.onMain, and dialog
 * searches every shown dialog's view tree for a text. nextStarted and startedService take starts
 * off the recorded queues, so a later call sees only newer starts.
 */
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
import com.ixnenex.droidutils.ui.FragmentContainerActivity;
import com.ixnenex.sms_over_xmpp.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * The system's and the user's part for the onboarding and account screens, in the
 * INSTRUMENTATION_TEST looper mode: starts the activities the app asks for, taps and types on the
 * main thread, waits for what the app does on its own threads and finds the dialogs it shows.
 */
public final class OnboardingScreens {
    private OnboardingScreens() {
    }

    /** The next activity start the app asked for. */
    public static Intent nextStarted() {
        Application app = RuntimeEnvironment.getApplication();
        // await polls for up to 30 until a start is recorded; each call removes the intent it
        // returns from the queue.
        return StandIns.await("activity start", 30, () -> shadowOf(app).getNextStartedActivity());
    }

    /** The last start of the service class the app asked for so far, or null. */
    public static Intent startedService(Class<?> service) {
        Intent next, last = null;
        // Drains every queued service start and keeps the last one of the given class. Starts of
        // other classes, and starts without a component, are dropped too, so a later call will not
        // see them.
        while ((next = shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (next.getComponent() != null && next.getComponent().getClassName().equals(service.getName())) {
                last = next;
            }
        }
        return last;
    }

    /**
     * Reads the fragment class and its extras from a FragmentContainerActivity start intent under
     * these fixed keys.
     */
    public static String fragmentOf(Intent intent) {
        return intent.getStringExtra("fragment_container_fragment_class");
    }

    public static Bundle fragmentExtrasOf(Intent intent) {
        return intent.getBundleExtra("fragment_container_fragment_extras");
    }

    public static Intent screen(Class<? extends Fragment> fragment) {
        // Builds the same start intent as SettingsTestBase.open, with no fragment arguments.
        return new Intent(RuntimeEnvironment.getApplication(), FragmentContainerActivity.class)
                .putExtras(FragmentContainerActivity.getStartWithFragmentBundle(fragment, true, null));
    }

    /** Starts the intent's activity as the system does: created, started and resumed. */
    public static <T extends Activity> ActivityController<T> launch(Intent intent) {
        // The list carries the controller out of the main-thread lambda, and
        // ClassNotFoundException is rethrown unchecked because the Runnable cannot throw it.
        List<ActivityController<T>> started = new ArrayList<>();
        StandIns.onMain(() -> {
            try {
                @SuppressWarnings("unchecked")
                Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
                started.add(Robolectric.buildActivity(type, intent).setup());
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        });
        // Waiting for idle lets the work that the new activity posted during setup run before the
        // caller looks at it.
        InstrumentationRegistry.getInstrumentation().waitForIdleSync();
        return started.get(0);
    }

    public static <T extends Activity> T open(Intent intent) {
        return OnboardingScreens.<T>launch(intent).get();
    }

    /** Opens the activity the app started next. */
    public static <T extends Activity> T follow() {
        // Waits for the next recorded start and launches it, so the intent needs an explicit
        // component.
        return open(nextStarted());
    }

    @SuppressWarnings("unchecked")
    public static <T extends Fragment> T fragment(Activity host) {
        // The unchecked cast means a fragment of another type fails only where the caller uses it.
        return (T) ((FragmentActivity) host).getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    public static List<String> slideUrls(AppIntro2 intro) {
        FragmentPagerAdapter slides = (FragmentPagerAdapter) intro.getPager().getAdapter();
        List<String> urls = new ArrayList<>();
        for (int i = 0; i < slides.getCount(); i++) {
            // Each slide fragment comes from the FragmentPagerAdapter's getItem, and its URL is
            // read from its arguments.
            urls.add(slides.getItem(i).getArguments().getString("web_browser_fragment_url"));
        }
        return urls;
    }

    public static void click(View view) {
        StandIns.onMain(view::performClick);
    }

    public static void type(Activity screen, int field, String text) {
        StandIns.onMain(() -> ((TextView) screen.findViewById(field)).setText(text));
    }

    public static String text(Activity screen, int view) {
        // The text is read on the calling thread, without onMain.
        return ((TextView) screen.findViewById(view)).getText().toString();
    }

    /** The shown alert dialog that has the text, waited for. */
    public static AlertDialog dialog(String text) {
        // Each poll scans every shown dialog and keeps the last showing AlertDialog that contains
        // the text. It returns null until one is found, so await keeps polling.
        return StandIns.await("dialog showing " + text, 30, () -> {
            AlertDialog found = null;
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                if (dialog instanceof AlertDialog && dialog.isShowing() && shows(dialog.getWindow().getDecorView(), text)) {
                    found = (AlertDialog) dialog;
                }
            }
            return found;
        });
    }

    private static boolean shows(View view, String text) {
        // The match is a substring match on any TextView, searched depth first, and the loop
        // condition also covers views that are not ViewGroups.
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
        // Registering a resolve info for this exact intent, with its package: URI, lets the
        // package manager resolve the request, so the app finds the system's request screen.
        Intent request = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
                .setData(Uri.parse("package:" + RuntimeEnvironment.getApplication().getPackageName()));
        ResolveInfo settings = new ResolveInfo();
        settings.activityInfo = new ActivityInfo();
        settings.activityInfo.packageName = "com.android.settings";
        settings.activityInfo.name = "com.android.settings.RequestIgnoreBatteryOptimizations";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(request, settings);
    }
}
