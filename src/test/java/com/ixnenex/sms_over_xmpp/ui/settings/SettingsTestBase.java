package com.ixnenex.sms_over_xmpp.ui.settings;

import static org.junit.Assert.assertEquals;
import static standin.StandIns.await;
import static standin.StandIns.onMain;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.ixnenex.droidutils.ui.FragmentContainerActivity;
import com.ixnenex.droidutils.ui.model.SimpleListItem;
import com.ixnenex.sms_over_xmpp.AppDelegate;
import com.ixnenex.sms_over_xmpp.R;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;

import standin.SignedIn;
import standin.TestApp;

/**
 * The app started against the stand-ins with a signed-in user, and a user's hand on its screens:
 * the main looper runs on its own thread as on a device, the test taps on it and waits for results.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public abstract class SettingsTestBase {
    AppDelegate app;
    String user;

    @Before
    public void startSignedIn() throws Exception {
        app = TestApp.onDevice();
        user = SignedIn.user("st");
    }

    /** Opens the fragment as the app does, in FragmentContainerActivity. */
    @SuppressWarnings("unchecked")
    static <F extends Fragment> F open(Class<F> type, Bundle args) throws Exception {
        Intent intent = new Intent(AppDelegate.getInstance(), FragmentContainerActivity.class).putExtras(
                FragmentContainerActivity.getStartWithFragmentBundle(type, true, args));
        FragmentActivity[] host = new FragmentActivity[1];
        onMain(() -> host[0] = (FragmentActivity) Robolectric.buildActivity(FragmentContainerActivity.class, intent).setup().get());
        return (F) await(type.getSimpleName(), 20, () -> host[0].getSupportFragmentManager().findFragmentById(R.id.fragment_container));
    }

    /** Taps the row of a settings-style list that has the tag. */
    static void tap(Fragment list, String tag) {
        onMain(() -> {
            ListView rows = (ListView) list.getView();
            for (int i = 0; i < rows.getCount(); i++) {
                if (tag.equals(((SimpleListItem) rows.getItemAtPosition(i)).getTag())) {
                    rows.performItemClick(null, i, i);
                    return;
                }
            }
            throw new AssertionError("no row " + tag);
        });
    }

    /** The alert dialog that shows, once it does. */
    static AlertDialog dialog() throws Exception {
        return await("dialog", 20, () -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d instanceof AlertDialog && d.isShowing() ? (AlertDialog) d : null;
        });
    }

    /** The message of the next alert dialog that shows one; the dialog is closed. */
    static String dialogText() throws Exception {
        AlertDialog d = await("dialog with a message", 20, () -> {
            Dialog shown = ShadowDialog.getLatestDialog();
            TextView message = shown instanceof AlertDialog && shown.isShowing() ? shown.findViewById(android.R.id.message) : null;
            return message != null && message.getText().length() > 0 ? (AlertDialog) shown : null;
        });
        String text = ((TextView) d.findViewById(android.R.id.message)).getText().toString();
        onMain(d::dismiss);
        return text;
    }

    /** Types into the shown input dialog and presses OK. */
    static void enter(String text) throws Exception {
        AlertDialog d = dialog();
        onMain(() -> {
            find(d.getWindow().getDecorView(), EditText.class).setText(text);
            d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        });
        // the dialog hands the button's click on through the main looper
        InstrumentationRegistry.getInstrumentation().waitForIdleSync();
    }

    static <V extends View> V find(View view, Class<V> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                V found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    static void assertView(String url, Intent intent) {
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(url, intent.getDataString());
    }
}
