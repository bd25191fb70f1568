/*
 * Shows the app's standard dialogs: an error alert, a confirmation, an info message, a
 * single-choice list, a text-input prompt and a progress indicator the user cannot close. Most
 * methods post their work with runOnUiThread so that background threads can call them. The methods
 * that check the activity do nothing when it is null. The progress indicator lives in one static
 * field shared by every activity, so each show call needs a later dismiss call.
 */
package com.ixnenex.droidutils.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.InputType;

import com.ixnenex.droidutils.KeyboardUtils;
import com.ixnenex.droidutils.StringUtils;

public final class DialogUtils {

    private DialogUtils() {}

    /**
     * Holds the most recently shown progress dialog; each show call replaces the reference, and
     * the dismiss method acts only on the dialog held here.
     */
    private static ProgressDialog progressDialog;

    public interface InputDialogListener {
        void onInput(String result);
    }

    public static void showErrorOnUIThread(final Activity activity, final String errorMessage) {
        showErrorOnUIThread(activity, errorMessage, null);
    }

    public static void showErrorOnUIThread(final Activity activity, final String errorMessage,
                                           final DialogInterface.OnClickListener okListener) {
        // A null activity is ignored, so no dialog appears and okListener is never called.
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Drawable errorIcon = ContextCompat.getDrawable(activity, android.R.drawable.ic_dialog_alert);
                    // Tints the stock alert icon red; if tinting runs out of memory, setTint hands
                    // the icon back untinted and it is still shown.
                    errorIcon = DrawableUtils.setTint(errorIcon, ContextCompat.getColor(activity, android.R.color.holo_red_light));
                    // Not cancelable, so back and outside touches do nothing; OK, which calls
                    // okListener when one is given, is the only way to close it.
                    new AlertDialog.Builder(activity)
                            .setTitle("Error")
                            .setIcon(errorIcon)
                            .setMessage(errorMessage)
                            .setCancelable(false)
                            .setNeutralButton("OK", okListener)
                            .show();
                }
            });
        }
    }

    public static void showConfirmationDialog(final Activity activity, final String message,
                                              final DialogInterface.OnClickListener okListener) {
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Only OK calls okListener; Cancel has no listener and just closes the dialog,
                    // and the dialog cannot be dismissed any other way.
                    new AlertDialog.Builder(activity)
                            .setTitle("Are you sure?")
                            .setMessage(message)
                            .setCancelable(false)
                            .setPositiveButton("OK", okListener)
                            .setNeutralButton("Cancel", null)
                            .show();
                }
            });
        }
    }

    public static void showInfoMessageOnUIThread(final Activity activity, final String message) {
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Drawable infoIcon = ContextCompat.getDrawable(activity, android.R.drawable.ic_dialog_info);
                    // Unlike the error dialog, this one has no title and can be closed with back
                    // or an outside touch.
                    new AlertDialog.Builder(activity)
                            .setIcon(infoIcon)
                            .setMessage(message)
                            .setCancelable(true)
                            .setNeutralButton("OK", null)
                            .show();
                }
            });
        }
    }

    public static void showProgressDialogOnUIThread(final Activity activity, final String message) {
        if (activity != null) {
            // This default stays the text unless StringUtils.isBlank reports the given message as
            // non-blank.
            String displayMessage = "Please wait...";
            if (!StringUtils.isBlank(message)) {
                displayMessage = message;
            }
            // Copied into a final local so the anonymous Runnable can capture it.
            final String text = displayMessage;
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Arguments are title, message, indeterminate and cancelable; with cancelable
                    // false the user cannot close it, so only dismissProgressDialogOnUIThread
                    // removes it.
                    progressDialog = ProgressDialog.show(activity, "", text, false, false);
                }
            });
        }
    }

    public static void showProgressDialogOnUIThread(final Activity activity) {
        // Passes null, so the default text is shown.
        showProgressDialogOnUIThread(activity, null);
    }

    public static void dismissProgressDialogOnUIThread(final Activity activity) {
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The isShowing check makes a repeated dismiss, or one with nothing shown, do
                    // nothing.
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }
            });
        }
    }

    public static void displayChoiceDialogOnUIThread(final Activity activity,
                                                     final String title,
                                                     final CharSequence[] items,
                                                     final int selectedItemIndex,
                                                     final DialogInterface.OnClickListener onClickListener) {
        // selectedItemIndex is pre-checked, and -1 checks none. Tapping an item calls
        // onClickListener with its index but does not close the dialog by itself.
        activity.runOnUiThread(new Runnable() {
            public void run() {
                new AlertDialog.Builder(activity)
                        .setTitle(title)
                        .setSingleChoiceItems(items, selectedItemIndex, onClickListener)
                        .show();
            }
        });
    }

    public static void displayInputDialog(final Activity activity, final String title, final InputDialogListener listener) {
        displayInputDialog(activity, title, null, InputType.TYPE_CLASS_TEXT, listener);
    }

    public static void displayInputDialog(final Activity activity,
                                          final String title,
                                          final String currentText,
                                          final InputDialogListener listener) {
        displayInputDialog(activity, title, currentText, InputType.TYPE_CLASS_TEXT, listener);
    }

    /**
     * Builds and shows the dialog on the calling thread without runOnUiThread, so it is meant to
     * be called from the UI thread.
     */
    public static void displayInputDialog(final Activity activity,
                                          final String title,
                                          final String currentText,
                                          final int inputType,
                                          final InputDialogListener listener) {
        final MDRSEditText inputText = new MDRSEditText(activity);
        // Padding is in pixels, 16 on each side.
        inputText.setPadding(16, 16, 16, 16); // left, top, right, bottom
        if (!StringUtils.isBlank(currentText)) {
            inputText.setText(currentText);
            // The cursor goes after the last character; for example, 5 for "hello".
            inputText.setSelection(currentText.length());
        }
        inputText.setInputType(inputType);

        KeyboardUtils.show(activity);

        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setView(inputText)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Read when OK is tapped and passed on as typed, possibly empty; with a
                        // null listener the text is dropped.
                        String input = inputText.getText().toString();
                        if (listener != null) {
                            listener.onInput(input);
                        }
                    }

                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only Cancel hides the keyboard opened above; both buttons close the
                        // dialog.
                        KeyboardUtils.hide(activity);
                    }
                })
                .show();
    }
}
