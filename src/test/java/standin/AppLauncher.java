/*
 * Starts the app from the manifest's launch intent and then each activity that it asks for. Each
 * previous activity is handed through pause, stop and, if finishing, destroy. This goes on until
 * the shown screen has settled or TIMEOUT_MILLIS runs out. Each pass sleeps, drains the main
 * looper and then reads the next started activity from the shadow application. report then lists
 * the visible fragments and texts, which fragments and texts pick out with onScreen, and draws the
 * window into a PNG. The finally block stops the commons server and any child process whose
 * arguments name firebase-server, even when the loop or report throws.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import standin.device.DeviceStandIns;

/**
 * Starts the app in its host, as a device would, against the stand-ins: not a test, and the
 * normal test run skips it (its name matches no default surefire include). Run it with
 * {@code mvn -B -q test -Dtest=AppLauncher -Dsurefire.failIfNoSpecifiedTests=false}
 * ({@code -Dapp.screen=FILE} for another PNG path). It plays the host's part only: it starts the
 * launcher activity of the manifest and each activity the app starts, follows the activity
 * lifecycle as the system does, then prints and draws the screen that shows.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {
    /**
     * TIMEOUT_MILLIS bounds the whole loop; SETTLED_MILLIS is how long the shown screen must go
     * without a new start before it counts as settled.
     */
    private static final long TIMEOUT_MILLIS = 120_000, SETTLED_MILLIS = 2_000;

    @Test
    public void start() throws Exception {
        try {
            Application app = TestApp.start();
            DeviceStandIns.install();
            // The launch intent is the first value of next, so the first pass shows the launcher
            // activity with no old controller to hand over.
            Intent next = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            ActivityController<? extends Activity> shown = null;
            // A quietSince of 0 means that no quiet period has begun.
            long deadline = System.currentTimeMillis() + TIMEOUT_MILLIS, quietSince = 0;
            while (System.currentTimeMillis() < deadline) {
                // Any new start resets the quiet timer, so settling is measured from the last
                // activity start.
                if (next != null) {
                    shown = show(next, shown);
                    quietSince = 0;
                } else if (!shown.get().isFinishing() && !shown.get().getIntent().hasCategory(Intent.CATEGORY_LAUNCHER)) {
                    if (quietSince == 0) quietSince = System.currentTimeMillis();
                    else if (System.currentTimeMillis() - quietSince > SETTLED_MILLIS) break;
                }
                // The sleep gives background threads time to post work, waitForIdleSync then
                // drains it, and only after that is the next started activity read.
                Thread.sleep(100);
                InstrumentationRegistry.getInstrumentation().waitForIdleSync();
                next = shadowOf(app).getNextStartedActivity();
            }
            // When the deadline passes, the last shown activity is reported anyway.
            report(shown.get());
        } finally {
            StandIns.commons().stop();
            System.out.println("Stopped the commons API stand-in.");
            // Child processes are matched on the joined text of their arguments, and destroy's
            // boolean result, whether termination was requested, is printed.
            ProcessHandle.current().descendants()
                    .filter(p -> String.join(" ", p.info().arguments().orElse(new String[0])).contains("firebase-server"))
                    .forEach(p -> System.out.println("Stopped the Firebase stand-in (pid " + p.pid() + "): " + p.destroy()));
        }
    }

    /** The system's part in a start: the shown activity pauses, the new one resumes, the old one stops. */
    private static ActivityController<? extends Activity> show(Intent intent, ActivityController<? extends Activity> old)
            throws ClassNotFoundException {
        // The class comes from the intent's explicit component, so an intent without one fails
        // here.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        System.out.println("Starting " + type.getName());
        List<ActivityController<? extends Activity>> started = new ArrayList<>();
        // All steps run in one main-thread batch in the system's order: the old activity pauses
        // before the new one's setup, then it stops, and it is destroyed only if finishing. The
        // list carries the new controller out of the lambda.
        InstrumentationRegistry.getInstrumentation().runOnMainSync(() -> {
            if (old != null) old.pause();
            started.add(Robolectric.buildActivity(type, intent).setup());
            if (old != null) {
                old.stop();
                if (old.get().isFinishing()) old.destroy();
            }
        });
        return started.get(0);
    }

    private static void report(Activity activity) throws Exception {
        StringBuilder out = new StringBuilder("\nShowing: " + activity.getClass().getName() + " \"" + activity.getTitle() + "\"\n");
        InstrumentationRegistry.getInstrumentation().runOnMainSync(() -> {
            if (activity instanceof FragmentActivity) {
                fragments(((FragmentActivity) activity).getSupportFragmentManager().getFragments(), out);
            }
            texts(activity.getWindow().getDecorView(), out);
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                out.append("Dialog:\n");
                texts(dialog.getWindow().getDecorView(), out);
            }
        });
        View decor = activity.getWindow().getDecorView();
        // The bitmap takes the laid-out size of the decor view, and the drawing itself runs on the
        // main thread.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        InstrumentationRegistry.getInstrumentation().runOnMainSync(() -> decor.draw(new Canvas(bitmap)));
        // The app.screen system property overrides the default target/app-screen.png, and missing
        // parent directories are made.
        File png = new File(System.getProperty("app.screen", "target/app-screen.png")).getAbsoluteFile();
        png.getParentFile().mkdirs();
        try (OutputStream file = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, file);
        }
        System.out.println(out + "Screen saved to " + png);
    }

    private static void fragments(List<Fragment> fragments, StringBuilder out) {
        for (Fragment fragment : fragments) {
            // A fragment is listed only when it is visible, has its user-visible hint set and has
            // its view on screen. Its children pass the same test, so hidden pager pages and all
            // their subtrees are skipped; null entries in the manager's list are skipped as well.
            if (fragment != null && fragment.isVisible() && fragment.getUserVisibleHint() && onScreen(fragment.getView())) {
                out.append("Fragment: ").append(fragment.getClass().getName())
                        .append(fragment.getArguments() == null ? "" : " " + fragment.getArguments()).append('\n');
                fragments(fragment.getChildFragmentManager().getFragments(), out);
            }
        }
    }

    /** The texts of the views on the screen: labels, buttons, titles, and the page of a web view. */
    private static void texts(View view, StringBuilder out) {
        // An off-screen view ends the walk for its whole subtree.
        if (!onScreen(view)) return;
        // The branches exclude each other in this order, so a TextView with empty text falls
        // through to the content-description check.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append("  ").append(view.getClass().getSimpleName()).append(": ").append(((TextView) view).getText()).append('\n');
        } else if (view instanceof WebView) {
            out.append("  WebView: ").append(((WebView) view).getUrl()).append('\n');
        } else if (view instanceof ViewPager && ((ViewPager) view).getAdapter() != null) {
            // The page is shown 1-based: a current item of 0 with three pages prints page 1 of 3.
            out.append("  ViewPager: page ").append(((ViewPager) view).getCurrentItem() + 1).append(" of ")
                    .append(((ViewPager) view).getAdapter().getCount()).append('\n');
        } else if (view.getContentDescription() != null || view instanceof ImageButton && view.getId() != View.NO_ID) {
            // An ImageButton with an id but no description is named by its resource entry name.
            out.append("  ").append(view.getClass().getSimpleName()).append(": ").append(view.getContentDescription() != null
                    ? view.getContentDescription() : view.getResources().getResourceEntryName(view.getId())).append('\n');
        }
        // Children are walked even after the view has printed itself.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
        }
    }

    /** Shown and inside the window (a web view, which gets no size in Robolectric, where its parent is). */
    private static boolean onScreen(View view) {
        // getGlobalVisibleRect is false when no part of the view lies inside the window; a WebView
        // falls back to its parent's check, and this repeats up the tree.
        return view != null && view.isShown() && (view.getGlobalVisibleRect(new Rect())
                || view instanceof WebView && onScreen((View) view.getParent()));
    }
}
