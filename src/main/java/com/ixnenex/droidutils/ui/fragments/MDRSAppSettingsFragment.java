/*
 * Settings list built from the shared application model, where each row carries a string tag that
 * onItemClick switches on to share, open the FAQ, policy or terms links, email support, redeem a
 * promo code or restore purchases. Promo redemption and restores run network work on a plain
 * background thread, with a progress dialog shown around it and results or errors posted to the UI
 * thread through DialogUtils. A verified promo code becomes a one-element billing SKU array handed
 * to the billing fragment.
 */
package com.ixnenex.droidutils.ui.fragments;

import android.graphics.Color;
import android.os.Bundle;

import com.ixnenex.droidutils.AppDelegateBase;
import com.ixnenex.droidutils.ApplicationUtils;
import com.ixnenex.droidutils.R;
import com.ixnenex.droidutils.StringUtils;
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
import com.ixnenex.droidutils.ui.model.SimpleListItem;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Response;

public class MDRSAppSettingsFragment extends SimpleListFragmentBase {

    private static final String TAG = MDRSAppSettingsFragment.class.getSimpleName();
    /**
     * Created when the class loads, so the app delegate must exist before this fragment class is
     * first used.
     */
    private static final Logger logger = AppDelegateBase.getInstance().getLogger(TAG);

    @Override
    protected List<SimpleListItem> getSimpleListItems() {
        List<SimpleListItem> items = new ArrayList<>();
        String appName = AppDelegateBase.getInstance().getMdrsApplication().getDisplayName();

        // One parsed primary color tints every row icon; without configured colors, -1 leaves
        // them untinted. Color.parseColor throws on a malformed color string.
        int primaryColor = -1;
        if (AppDelegateBase.getInstance().getMdrsApplication().getApplicationColors() != null) {
            primaryColor = Color.parseColor(AppDelegateBase.getInstance().getMdrsApplication().getApplicationColors().getPrimaryColor());
        }

        // The first argument is the tag onItemClick matches on; a row whose tag has no case gets
        // only the base handler.
        items.add(new SimpleListItem("share", R.drawable.social, primaryColor, "Share", String.format("Share %s with your friends", appName)));
        items.add(new SimpleListItem("faq", R.drawable.three, primaryColor, "FAQ", "Frequently Asked Questions"));
        items.add(new SimpleListItem("usepromo", R.drawable.tool, primaryColor, "Use Promo Code", "Got a promotion code? Redeem it here!"));
        items.add(new SimpleListItem("restorepurchase", R.drawable.shopping, primaryColor, "Restore Purchases", "You can restore your purchase here"));
        items.add(new SimpleListItem("privacypolicy", R.drawable.notes, primaryColor, "Privacy Policy", ""));
        items.add(new SimpleListItem("termsofservice", R.drawable.signs, primaryColor, "Terms of Service", ""));
        items.add(new SimpleListItem("contactus", R.drawable.forum, primaryColor, "Contact us", "Contact us via email."));
        return items;
    }

    @Override
    protected String getTitle() {
        return "Settings";
    }

    @Override
    protected void onItemClick(String tag, SimpleListItem item) {
        super.onItemClick(tag, item);
        final MDRSApplication mdrsApplication = AppDelegateBase.getInstance().getMdrsApplication();

        // A String switch compares with equals, so tags must match exactly, including case; an
        // unknown tag does nothing.
        switch (tag) {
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
                // Uses the resource app name, unlike the share row's server display name; an app
                // named X gets the subject "Help with X".
                String subject = String.format("Help with %s", getString(R.string.app_name));
                ApplicationUtils.sendEmail(getActivity(), mdrsApplication.getSupportEmail(), subject, null);
                break;
            case "review":
                ApplicationUtils.openPlayStore(getActivity());
                break;
            case "restorepurchase":
                restorePurchases();
                break;
            case "usepromo":
                usePromoCode();
                break;
        }

    }

    private void usePromoCode() {
        DialogUtils.displayInputDialog(getActivity(), "Enter promo code", new DialogUtils.InputDialogListener() {
            @Override
            public void onInput(final String input) {
                // Blank input is rejected before any progress dialog or thread starts, so no
                // request is sent.
                if (StringUtils.isBlank(input)) {
                    DialogUtils.showErrorOnUIThread(getActivity(), "Please enter promo code.");
                } else {
                    DialogUtils.showProgressDialogOnUIThread(getActivity());
                    // Retrofit's execute() blocks, so the call runs off the main thread; the
                    // finally block dismisses the progress dialog on every path, including the
                    // early return below.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                String authToken = MDRSAuthPreferences.Instance.getAuthToken();
                                Response<MDRSApiResponse<BillingSku>> response = AppDelegateBase.getInstance().getMdrsCommonsApi().verifyPromoCode(authToken, input).execute();

                                // A non-success response shows the error body from the server and
                                // stops here.
                                if (!response.isSuccess()) {
                                    MDRSCommonsApiUtils.showError(getActivity(), response.errorBody());
                                    return;
                                }

                                // Captured in a final local so the UI-thread runnable can pass it
                                // on, keeping navigation to the billing screen on the main thread.
                                final BillingSku promoBillingSku = response.body().getResult();
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        onPromoCodeSuccess(promoBillingSku);
                                    }
                                });
                            } catch (Exception e) {
                                // Any exception, including a network failure or a missing body, is
                                // logged and reported with one generic message.
                                logger.e(e);
                                DialogUtils.showErrorOnUIThread(getActivity(), "Unable to verify promo code.");
                            } finally {
                                DialogUtils.dismissProgressDialogOnUIThread(getActivity());
                            }
                        }
                    }).start();

                }
            }
        });


    }

    private void onPromoCodeSuccess(BillingSku promoBillingSku) {
        Bundle extras = new Bundle();
        // putParcelableArray needs BillingSku to be Parcelable; the array holds only the redeemed
        // SKU.
        BillingSku[] array = new BillingSku[] { promoBillingSku };
        extras.putParcelableArray("promo_billing_sku_array", array);

        FragmentContainerActivity.startWithFragment(getActivity(), MDRSCommonsApiBillingFragment.class, true, extras);
    }

    private void restorePurchases() {
        // The restore call runs on this worker thread, and the OnUIThread dialog helpers are
        // called from here for progress, results and errors.
        new Thread(new Runnable() {
            @Override
            public void run() {
                DialogUtils.showProgressDialogOnUIThread(getActivity());
                try {
                    List<Payment> payments = MDRSPaymentUtils.restorePurchases(getActivity());
                    // An empty list means no earlier payment came back; any non-empty count, for
                    // example 2, gets the same success message.
                    if (payments.size() == 0) {
                        DialogUtils.showErrorOnUIThread(getActivity(), "No previous purchase found.");
                    } else {
                        DialogUtils.showInfoMessageOnUIThread(getActivity(), "Your previous purchase(s) have been successfully restored.");
                    }
                } catch (Exception e) {
                    logger.e(e);
                    // Restore failures share the connectivity error text the splash screen shows.
                    DialogUtils.showErrorOnUIThread(getActivity(), "Unable to perform your request.\nPlease make sure your device is connected to the internet. \n\nPlease contact us if you think you are receiving this message in error");
                } finally {
                    DialogUtils.dismissProgressDialogOnUIThread(getActivity());
                }
            }
        }).start();

    }
}
