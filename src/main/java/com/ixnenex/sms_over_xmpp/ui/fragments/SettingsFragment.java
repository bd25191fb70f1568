/*
 * Builds the settings screen as a list of tagged rows and acts on taps by switching on the same
 * tag strings. getSimpleListItems decides which rows appear from build flags, debug mode, stored
 * account details and server-supplied application metadata, and onItemClick routes each tag to a
 * fragment, link, email, dialog or background task. Preference toggles write straight to
 * LocalPreferences. Promo-code checks, purchase restore and sign-out do blocking work on new
 * threads and report back through DialogUtils' UI-thread helpers, with a progress dialog around
 * the work. The tag strings are the only link between building the list and handling clicks, so a
 * renamed tag must change in both places.
 */
package com.ixnenex.sms_over_xmpp.ui.fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;

import com.ixnenex.droidutils.ApplicationUtils;
import com.ixnenex.droidutils.StringUtils;
import com.ixnenex.droidutils.analytics.AnalyticsProvider;
import com.ixnenex.droidutils.api.mdrscommons.BillingSku;
import com.ixnenex.droidutils.api.mdrscommons.MDRSApiResponse;
import com.ixnenex.droidutils.api.mdrscommons.MDRSApplication;
import com.ixnenex.droidutils.api.mdrscommons.MDRSCommonsApiUtils;
import com.ixnenex.droidutils.api.mdrscommons.Payment;
import com.ixnenex.droidutils.auth.MDRSAuthPreferences;
import com.ixnenex.droidutils.billing.MDRSPaymentUtils;
import com.ixnenex.droidutils.logging.Logger;
import com.ixnenex.droidutils.ui.DialogUtils;
import com.ixnenex.droidutils.ui.FragmentContainerActivity;
import com.ixnenex.droidutils.ui.fragments.MDRSCommonsApiBillingFragment;
import com.ixnenex.droidutils.ui.fragments.MDRSRecommendedAppsFragment;
import com.ixnenex.droidutils.ui.fragments.ShareFragment;
import com.ixnenex.droidutils.ui.fragments.SimpleListFragmentBase;
import com.ixnenex.droidutils.ui.model.SimpleListItem;
import com.ixnenex.sms_over_xmpp.AppDelegate;
import com.ixnenex.sms_over_xmpp.BuildConfig;
import com.ixnenex.sms_over_xmpp.R;
import com.ixnenex.sms_over_xmpp.core.LocalPreferences;
import com.ixnenex.sms_over_xmpp.core.UserProvider;
import com.ixnenex.sms_over_xmpp.ui.SplashActivity;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Response;

public class SettingsFragment extends SimpleListFragmentBase
{
    private static final String TAG = SettingsFragment.class.getSimpleName();
    /**
     * Logger and analytics are static, so they are resolved from the AppDelegate singleton once,
     * when the class first loads, and shared by every instance.
     */
    private static final Logger logger = AppDelegate.getInstance().getLogger(TAG);
    private static final AnalyticsProvider mAnalytics = AppDelegate.getInstance().getAnalyticsProvider();

    /**
     * Read when the fragment instance is constructed and used only while building the list;
     * onItemClick fetches the application from AppDelegate again instead of reading this field.
     */
    private MDRSApplication mApplication = AppDelegate.getInstance().getMdrsApplication();

    /**
     * The order of the add calls is the on-screen order, and the first argument of each item is
     * the tag that onItemClick switches on.
     */
    @Override
    protected List<SimpleListItem> getSimpleListItems()
    {
        List<SimpleListItem> items = new ArrayList<>();

        String appName = mApplication.getDisplayName();
        // Color.parseColor takes a string such as "#3F51B5" and throws IllegalArgumentException
        // for text it cannot parse, which would abort building the whole list.
        final int primaryColor = Color.parseColor(mApplication.getApplicationColors().getPrimaryColor());

        items.add(new SimpleListItem("invite_email", R.drawable.email, primaryColor, "Invite your contacts", String.format("Invite your contacts via email to %s", appName)));
        items.add(new SimpleListItem("share", R.drawable.social, primaryColor, "Share", String.format("Share %s with your friends and earn SMS credits!", appName)));
        items.add(new SimpleListItem("faq", R.drawable.three, primaryColor, "FAQ", "Frequently Asked Questions"));

        // The review row opens the Play Store, so builds flagged for the Amazon appstore leave it
        // out.
        if (!BuildConfig.amazon_appstore)
        {
            items.add(new SimpleListItem("review", R.drawable.commerce, primaryColor, "Leave us a review", "Leave us a review on the Play Store"));
        }

        // The row appears only when both build flags are true; a tap on it opens
        // displayMessageSyncDialog.
        if (BuildConfig.is_client_xmpp && BuildConfig.sync_outgoing_messages)
        {
            items.add(new SimpleListItem("message_sync", R.drawable.arrows, primaryColor, "Sync Messages Sent via Android", "If enabled, messages you sent via this device will also be synced to your computer."));
        }

        items.add(new SimpleListItem("mms_settings", R.drawable.mms, primaryColor, "MMS Settings", "Having trouble sending MMS through the app? You can modify the MMS settings for your carrier here."));
        items.add(new SimpleListItem("contact_sync", R.drawable.arrows, primaryColor, "Contact Sync", "You can partially sync your contact list if you don't like all of them to show up on your computer."));

        if (AppDelegate.getInstance().isDebug())
        {
            // The empty subtitle gives this row a title only, like the policy and terms rows
            // below.
            items.add(new SimpleListItem("debuginfo", R.drawable.debug, primaryColor, "Debug Information", ""));
        }

        // Promo codes and purchase restore go through the MDRS billing helpers, and both rows are
        // hidden in Amazon appstore builds.
        if (!BuildConfig.amazon_appstore)
        {
            items.add(new SimpleListItem("usepromo", R.drawable.tool, primaryColor, "Use Promo Code", "Got a promotion code? Redeem it here!"));
            items.add(new SimpleListItem("restorepurchase", R.drawable.shopping, primaryColor, "Restore Purchases", "You can restore your purchase here"));
        }

        items.add(new SimpleListItem("privacypolicy", R.drawable.notes, primaryColor, "Privacy Policy", ""));
        items.add(new SimpleListItem("termsofservice", R.drawable.signs, primaryColor, "Terms of Service", ""));
        items.add(new SimpleListItem("contactus", R.drawable.forum, primaryColor, "Contact us", "Contact us via email."));

        // The row is added only when the metadata map exists and holds the key. Its title is the
        // value's toString, so the server controls the label text.
        if (mApplication.getMetadata() != null && mApplication.getMetadata().get("recommended_apps_title") != null)
        {
            String title = mApplication.getMetadata().get("recommended_apps_title").toString();
            items.add(new SimpleListItem("recommended_apps", R.drawable.thumb, primaryColor, title, ""));
        }

        // The sign-out row's subtitle shows which account is signed in. XMPP client builds show
        // the username with its domain, and other builds show the MDRS auth username.
        String userName = BuildConfig.is_client_xmpp ?
                UserProvider.getUsernameWithDomain() : MDRSAuthPreferences.Instance.getUserName();

        items.add(new SimpleListItem("forgot_password", R.drawable.three, primaryColor, "Forgot Password?", "Tap here if you forgot your password"));
        items.add(new SimpleListItem("signout", R.drawable.signout, primaryColor, "Sign out", userName));

        return items;
    }

    @Override
    protected String getTitle()
    {
        return "Settings";
    }

    /**
     * The base class handles the tap first. The switch then dispatches on the row tag, and any tag
     * without a case falls to the default and does nothing.
     */
    @Override
    protected void onItemClick(String tag, SimpleListItem item)
    {
        super.onItemClick(tag, item);

        MDRSApplication mdrsApplication = AppDelegate.getInstance().getMdrsApplication();

        switch (tag)
        {
            case "invite_email":
                FragmentContainerActivity.startWithFragment(getActivity(), InviteEmailFragment.class, true, null);
                break;

            case "share":
                FragmentContainerActivity.startWithFragment(getActivity(), ShareFragment.class, true, null);
                break;

            case "faq":
                ApplicationUtils.openLink(getActivity(), mdrsApplication.getFaq_url());
                break;

            case "privacypolicy":
                ApplicationUtils.openLink(getActivity(), mdrsApplication.getPrivacy_policy_url());
                break;

            case "termsofservice":
                ApplicationUtils.openLink(getActivity(), mdrsApplication.getTerms_of_service_url());
                break;

            case "contactus":
                // The subject is built from the app_name string resource, for example "Help with
                // <app name>". No body is passed, so the email app opens with only the recipient
                // and subject filled in.
                String subject = String.format("Help with %s", getString(R.string.app_name));
                ApplicationUtils.sendEmail(getActivity(), mdrsApplication.getSupportEmail(), subject, null);
                break;

            case "forum":
                ApplicationUtils.openLink(getActivity(), mdrsApplication.getSupport_forum_url());
                break;

            case "review":
                ApplicationUtils.openPlayStore(getActivity());
                break;

            case "debuginfo":
                FragmentContainerActivity.startWithFragment(getActivity(), DebugInfoFragment.class, true, null);
                break;

            case "securityinfo":
                ApplicationUtils.openLink(getActivity(), mdrsApplication.getSecurity_info_url());
                break;

            case "message_sync":
                displayMessageSyncDialog();
                break;

            case "doze_mode_warnings":
                displayDozeModeWarningsDialog();
                break;

            case "mms_settings":
                FragmentContainerActivity.startWithFragment(getActivity(), MMSSettingsFragment.class, true, null);
                break;

            case "contact_sync":
                FragmentContainerActivity.startWithFragment(getActivity(), ContactSyncFragment.class, true, null);
                break;

            case "restorepurchase":
                restorePurchases();
                break;

            case "usepromo":
                usePromoCode();
                break;

            case "recommended_apps":
                FragmentContainerActivity.startWithFragment(getActivity(), MDRSRecommendedAppsFragment.class, true, null);
                break;

            case "forgot_password":
                String message = "Please follow instructions below to reset your password:\n\n" +
                        "Sign out of the SMS for iChat Android app by going to Settings/Sign out.\n\n" +
                        "Go to Login screen\n\n" +
                        "Tap Forgot Password and request a link to reset your password.\n\n" +
                        "*Once you reset your password, sign back into the Android app using your new password. " +
                        "You\u2019ll also need to remove and re-add your account on to %s.";
                String clientAppName = (String) mdrsApplication.getValueFromMetadata("client_app_name");
                message = String.format(message, clientAppName);
                DialogUtils.showInfoMessageOnUIThread(getActivity(), message);
                break;

            case "signout":
                signout();
                break;

            default:
                // Do nothing
                break;
        }
    }

    /**
     * Index 0 ("Enabled") means true. The preselected index mirrors the stored preference, so with
     * sync on the dialog opens on 0. The first tap saves the choice at once and dismisses the
     * dialog, with no confirm step.
     */
    private void displayMessageSyncDialog()
    {
        CharSequence[] items = new CharSequence[] { "Enabled", "Disabled" };
        int selectedIndex = LocalPreferences.Instance.syncMessagesSentViaAndroid() ? 0 : 1;
        DialogUtils.displayChoiceDialogOnUIThread(getActivity(), "Sync Messages Sent via Android", items, selectedIndex, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                if(which == 0) {
                    LocalPreferences.Instance.setSyncMessagesSentViaAndroid(true);
                }
                else
                {
                    LocalPreferences.Instance.setSyncMessagesSentViaAndroid(false);
                }

                dialog.dismiss();
            }
        });
    }

    /**
     * The stored flag means "ignore", so the choices are inverted. "Enabled" (index 0) saves
     * ignore=false, and a stored ignore=true opens the dialog on index 1, "Disabled".
     */
    private void displayDozeModeWarningsDialog()
    {
        CharSequence[] items = new CharSequence[] { "Enabled", "Disabled" };
        int selectedIndex = LocalPreferences.Instance.ignoreDozeModeWarnings() ? 1 : 0;
        DialogUtils.displayChoiceDialogOnUIThread(getActivity(), "Display warnings for white-listing the app from the Doze Mode?", items, selectedIndex, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                if(which == 0) {
                    LocalPreferences.Instance.setIgnoreDozeModeWarnings(false);
                }
                else
                {
                    LocalPreferences.Instance.setIgnoreDozeModeWarnings(true);
                }

                dialog.dismiss();
            }
        });
    }

    /**
     * Blank input shows an error and returns before any progress dialog or network call. Otherwise
     * the progress dialog is shown before the worker thread starts, and the finally block
     * dismisses it on every exit, including the early return when the server rejects the code.
     */
    private void usePromoCode()
    {
        DialogUtils.displayInputDialog(getActivity(), "Enter promo code", new DialogUtils.InputDialogListener()
        {
            @Override
            public void onInput(final String input)
            {
                if(StringUtils.isBlank(input))
                {
                    DialogUtils.showErrorOnUIThread(getActivity(), "Please enter promo code.");
                    return;
                }

                DialogUtils.showProgressDialogOnUIThread(getActivity());
                new Thread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        try
                        {
                            String authToken = MDRSAuthPreferences.Instance.getAuthToken();
                            // Retrofit's execute() is a blocking call, which is why the request
                            // runs on this worker thread and not the UI thread.
                            Response<MDRSApiResponse<BillingSku>> response = AppDelegate.getInstance()
                                    .getMdrsCommonsApi().verifyPromoCode(authToken, input).execute();
                            // A non-2xx response shows the parsed error body. The return still
                            // passes through finally, so the progress dialog closes.
                            if (!response.isSuccess())
                            {
                                MDRSCommonsApiUtils.showError(getActivity(), response.errorBody());
                                return;
                            }

                            // The verified SKU is handed to the UI thread before
                            // onPromoCodeSuccess starts the billing screen.
                            final BillingSku promoBillingSku = response.body().getResult();
                            getActivity().runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    onPromoCodeSuccess(promoBillingSku);
                                }
                            });
                        }
                        catch(Exception e)
                        {
                            // Any exception, including network failures and a null body, ends up
                            // here with one generic message.
                            logger.e(e);
                            DialogUtils.showErrorOnUIThread(getActivity(), "Unable to verify promo code.");
                        }
                        finally
                        {
                            DialogUtils.dismissProgressDialogOnUIThread(getActivity());
                        }
                    }
                }).start();
            }
        });
    }

    /**
     * The single promo SKU is wrapped in a one-element array under "promo_billing_sku_array", the
     * extra the billing fragment is started with.
     */
    private void onPromoCodeSuccess(BillingSku promoBillingSku)
    {
        Bundle extras = new Bundle();
        BillingSku[] array = new BillingSku[] { promoBillingSku };
        extras.putParcelableArray("promo_billing_sku_array", array);
        FragmentContainerActivity.startWithFragment(getActivity(), MDRSCommonsApiBillingFragment.class, true, extras);
    }

    /**
     * Unlike usePromoCode, the progress dialog is requested from inside the worker thread through
     * the UI-thread helper. An empty payment list counts as "nothing to restore", and one or more
     * payments count as success.
     */
    private void restorePurchases()
    {
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                DialogUtils.showProgressDialogOnUIThread(getActivity());
                try
                {
                    // This is a blocking restore call, so it runs on the worker thread. Any
                    // exception it throws goes to the connectivity error message below.
                    List<Payment> payments = MDRSPaymentUtils.restorePurchases(getActivity());
                    if(payments.size() == 0)
                    {
                        DialogUtils.showErrorOnUIThread(getActivity(), "No previous purchase found.");
                    }
                    else
                    {
                        DialogUtils.showInfoMessageOnUIThread(getActivity(), "Your previous purchase(s) have been successfully restored.");
                    }
                }
                catch(Exception e)
                {
                    logger.e(e);
                    DialogUtils.showErrorOnUIThread(getActivity(), "Unable to perform your request.\nPlease make sure your device is connected to the internet. \n\nPlease contact us if you think you are receiving this message in error");
                }
                finally
                {
                    DialogUtils.dismissProgressDialogOnUIThread(getActivity());
                }
            }
        }).start();
    }

    /**
     * A confirmation dialog comes first, and only OK starts the sign-out. Cancel has a null
     * listener, so it just closes the dialog, and setCancelable(true) also lets Back or an outside
     * tap close it.
     */
    private void signout()
    {
        new AlertDialog.Builder(getActivity())
                .setTitle("Are you sure?")
                .setMessage("You want to sign out? You'll no longer be able to sync your messages and all your data will be deleted.")
                .setCancelable(true)
                .setPositiveButton("OK", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // The action is recorded before the sign-out work runs, so it is logged
                        // even if that work later fails.
                        mAnalytics.recordAction("user_signout");
                        DialogUtils.showProgressDialogOnUIThread(SettingsFragment.this.getActivity());

                        new Thread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                // handleSignout runs on the worker thread, and the progress dialog
                                // is dismissed only after it returns.
                                UserProvider.handleSignout();
                                DialogUtils.dismissProgressDialogOnUIThread(getActivity());

                                // The fragment can be detached while sign-out runs, and then
                                // getActivity returns null and no navigation happens.
                                Activity activity = SettingsFragment.this.getActivity();
                                if(activity != null) {
                                    Intent intent = new Intent(activity, SplashActivity.class);
                                    // CLEAR_TASK together with NEW_TASK clears the back stack and
                                    // makes SplashActivity the root of a fresh task, so Back
                                    // cannot return to signed-in screens.
                                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    activity.startActivity(intent);
                                    activity.finish();
                                }
                            }
                        }).start();
                    }
                })
                .setNeutralButton("Cancel", null)
                .show();
    }
}
