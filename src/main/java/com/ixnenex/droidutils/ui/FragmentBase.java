/*
 * Base fragment that looks up values by key, first in its arguments and then in the state saved
 * before recreation. Each time the fragment resumes, it sets the action bar title from getTitle.
 * Its error helpers dismiss any progress dialog and then show a message. Host activities are cast
 * to ActivityBase or FragmentContainerActivity, so a fragment using those helpers must be hosted
 * by the matching type.
 */
package com.ixnenex.droidutils.ui;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;

import com.ixnenex.droidutils.StringUtils;
import com.ixnenex.droidutils.api.mdrscommons.MDRSCommonsApiUtils;

import java.io.IOException;

import okhttp3.ResponseBody;

/**
 * Base Fragment for use throughout the App.
 * Handles state for arguments, allows children to accurately
 * override title for SupportActionBar, and contains common methods
 * to lighten load on implementers.
 */
public class FragmentBase extends Fragment {

    private Bundle mSavedInstanceState;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept for getArgument; it is null on first creation and holds the restored Bundle after
        // recreation.
        mSavedInstanceState = savedInstanceState;
    }

    protected <T> T getArgument(String key) { return getArgument(key, null); }

    protected <T> T getArgument(String key, T defaultValue) {
        // Set to default, will be overridden if another option is available.
        T result = defaultValue;

        // TODO: generics attached to T require checked-cast type safety
        if (getArguments() != null && getArguments().get(key) != null) {
            //noinspection unchecked
            result = (T) getArguments().get(key);
        }
        // Saved state is consulted only while result is still the same reference as defaultValue.
        // For example, with no argument for key and a null default, the saved state is checked. An
        // argument that is the default object itself also triggers this lookup.
        if (result == defaultValue
                && mSavedInstanceState != null
                && mSavedInstanceState.get(key) != null) {
            //noinspection unchecked
            result = (T) mSavedInstanceState.get(key);
        }
        return result;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Running updateUI on every resume re-applies the title after the user returns from
        // another fragment or activity.
        updateUI();
    }

    /**
     * Update UI Elements once in place.
     * Fragment subclasses may provide their own implementation
     */
    protected void updateUI() {
        String title = getTitle();
        if (!StringUtils.isBlank(title)) {
            // With no title the action bar is left unchanged; subclasses override getTitle to
            // supply one.
            ActionBar actionBar = getBaseActivity().getSupportActionBar();
            if (actionBar != null) {
                actionBar.setTitle(title);
            }
        }
    }

    protected ActivityBase getBaseActivity() {
        return (ActivityBase) getActivity();
    }

    /**
     * Allow children to define the title to display with ActionBar
     * @return title
     */
    protected String getTitle() {
        return null;
    }

    protected <T> T findViewById(int id) {
        return ViewUtils.findViewById(getView(), id);
    }

    protected FragmentContainerActivity getContainerActivity() {
        return (FragmentContainerActivity) getActivity();
    }

    protected void handleErrorOnUIThread(final Exception e) {
        final Activity activity = getActivity();

        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    // This already runs on the UI thread, so each DialogUtils call runs at once,
                    // and the progress dialog goes away before the error dialog appears.
                    DialogUtils.dismissProgressDialogOnUIThread(getActivity());
                    // An IOException gets the connectivity message; any other exception gets the
                    // generic one.
                    String message = e instanceof IOException
                            ? "Unable to perform your request.\n" +
                                    "Please make sure your device " +
                                    "is connected to the internet. \n\n" +
                                    "Please contact us if you think " +
                                    "you are receiving this message in error"
                            : "An unknown error occured while processing your request.\n\n" +
                                    "Please contact us for more details.";
                    DialogUtils.showErrorOnUIThread(getActivity(), message);
                }
            });
        }
    }

    protected void handleErrorOnUIThread(final ResponseBody errorResponse) {
        final Activity activity = getActivity();

        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    DialogUtils.dismissProgressDialogOnUIThread(getActivity());
                    // The error body is handed to MDRSCommonsApiUtils.showError, which builds and
                    // shows the message.
                    MDRSCommonsApiUtils.showError(getActivity(), errorResponse);
                }
            });
        }
    }

    protected void hideActionBar() {
        ActivityBase activity = getBaseActivity();
        // Does nothing when the fragment is detached or the activity has no action bar.
        if (activity != null) {
            ActionBar actionBar = activity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.hide();
            }
        }
    }

}
