/*
 * Turns an error response body into a message for the user by parsing it as MDRSApiResponse and
 * asking for its display error. getErrorMessage returns that text; showError builds the same text
 * and shows it in a dialog on the UI thread. Both fall back to a generic message when reading or
 * parsing fails.
 */
package com.ixnenex.droidutils.api.mdrscommons;

import android.app.Activity;

import com.ixnenex.droidutils.AppDelegateBase;
import com.ixnenex.droidutils.GsonUtils;
import com.ixnenex.droidutils.logging.Logger;
import com.ixnenex.droidutils.ui.DialogUtils;

import okhttp3.ResponseBody;

public final class MDRSCommonsApiUtils {

    private MDRSCommonsApiUtils() {

    }

    private static final String TAG = MDRSCommonsApiUtils.class.getSimpleName();
    private static final Logger logger = AppDelegateBase.getInstance().getLogger(TAG);

    public static String getErrorMessage(ResponseBody responseBody) {
        String errorMessage;

        errorMessage = "An unknown error occured while processing your request.\n\nPlease contact us for more details.";

        try {
            // string() reads and consumes the body, so this works only if nothing has read the
            // body yet.
            String json = responseBody.string();
            MDRSApiResponse apiResponse = GsonUtils.from(json, MDRSApiResponse.class);

            errorMessage = apiResponse.getDisplayError();

        } catch (Exception ex) {
            // Not much to do here.
            logger.e(ex);
        }

        return errorMessage;
    }

    public static final void showError(Activity activity, ResponseBody responseBody) {
        String errorMessage;

        errorMessage = "An unknown error occured while processing your request.\n\nPlease contact us for more details.";

        try {
            String json = responseBody.string();
            MDRSApiResponse apiResponse = GsonUtils.from(json, MDRSApiResponse.class);

            errorMessage = apiResponse.getDisplayError();

        } catch (Exception ex) {
            // Not much to do here.
            logger.e(ex);
        } finally {
            // Placed in finally so a dialog always appears, showing the generic text when parsing
            // failed.
            DialogUtils.showErrorOnUIThread(activity, errorMessage);
        }
    }
}
