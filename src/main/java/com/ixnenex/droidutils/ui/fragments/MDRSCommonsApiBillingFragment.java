/*
 * Shows a list of purchasable SKUs, runs an in-app purchase through the Play billing service, then
 * records the payment with the commons API. On view creation it binds the billing service behind a
 * progress dialog. Once connected, the list is filled from promo SKUs passed as arguments, or else
 * from the app's enabled google_play SKUs sorted by display order. Tapping an item stores it in
 * mRequestedSku and launches the buy intent. The result arrives in onActivityResult, which turns
 * the purchase data into a Payment and posts it on a background thread, while mRequestedSku blocks
 * further taps until the result or a launch failure clears it.
 */
package com.ixnenex.droidutils.ui.fragments;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcelable;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;
import com.ixnenex.droidutils.AppDelegateBase;
import com.ixnenex.droidutils.ApplicationUtils;
import com.ixnenex.droidutils.IntegerUtils;
import com.ixnenex.droidutils.MapBuilder;
import com.ixnenex.droidutils.R;
import com.ixnenex.droidutils.StringUtils;
import com.ixnenex.droidutils.analytics.AnalyticsProvider;
import com.ixnenex.droidutils.api.mdrscommons.BillingSku;
import com.ixnenex.droidutils.api.mdrscommons.MDRSApiResponse;
import com.ixnenex.droidutils.api.mdrscommons.MDRSApplication;
import com.ixnenex.droidutils.api.mdrscommons.MDRSCommonsApi;
import com.ixnenex.droidutils.api.mdrscommons.Payment;
import com.ixnenex.droidutils.auth.MDRSAuthPreferences;
import com.ixnenex.droidutils.billing.MDRSPaymentUtils;
import com.ixnenex.droidutils.logging.Logger;
import com.ixnenex.droidutils.ui.DialogUtils;
import com.ixnenex.droidutils.ui.DrawableUtils;
import com.ixnenex.droidutils.ui.FragmentBase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import retrofit2.Response;

public class MDRSCommonsApiBillingFragment extends FragmentBase implements AdapterView.OnItemClickListener {

    /**
     * Argument key for a Parcelable array of BillingSku; when present and non-empty it replaces
     * the app's own SKU list entirely.
     */
    public static final String EXTRA_PROMO_BILLING_SKU_ARRAY = "promo_billing_sku_array";

    private static final String TAG = MDRSCommonsApiBillingFragment.class.getSimpleName();
    private static final Logger logger = AppDelegateBase.getInstance().getLogger(TAG);
    private static final AnalyticsProvider mAnalyticsProvider = AppDelegateBase.getInstance().getAnalyticsProvider();
    /**
     * Success value of RESPONSE_CODE; it is also the default used when the result has no
     * RESPONSE_CODE extra.
     */
    private static final int BILLING_RESPONSE_CODE_SUCCESS = 0;
    /**
     * Request code that ties the buy intent launch to its result in onActivityResult.
     */
    private static final int BILLING_REQUEST_CODE = 1001;

    private ListView mListView;
    private Adapter mAdapter;
    private MDRSApplication mMDRSApplication = AppDelegateBase.getInstance().getMdrsApplication();

    /**
     * SKU of the purchase in progress: while non-null, taps are ignored, and onActivityResult
     * reads its price and type to build the Payment.
     */
    private BillingSku mRequestedSku;

    // Commons API stuff
    private MDRSCommonsApi mMDRSCommonsApi = AppDelegateBase.getInstance().getMdrsCommonsApi();
    /**
     * Bound billing service, null until onServiceConnected and set back to null after a
     * disconnect.
     */
    private IInAppBillingService mBillingService;

    /**
     * Connecting dismisses the progress dialog shown by bindBillingService, wraps the binder and
     * fills the list.
     */
    private ServiceConnection mBillingServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            mBillingService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            DialogUtils.dismissProgressDialogOnUIThread(getActivity());
            mBillingService = IInAppBillingService.Stub.asInterface(service);
            onBillingReady();
        }
    };
    /**
     * Promo SKUs unpacked from arguments in onCreate; stays null when the argument is absent.
     */
    private BillingSku[] mPromoBillingSkus;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments hold a Parcelable[] rather than a BillingSku[], so each element is cast one at
        // a time.
        Parcelable[] billingSkusParcelables = (Parcelable[]) getArgument(EXTRA_PROMO_BILLING_SKU_ARRAY);
        if (billingSkusParcelables != null) {
            mPromoBillingSkus = new BillingSku[billingSkusParcelables.length];
            for (int i = 0; i < billingSkusParcelables.length; i++) {
                Parcelable parcelable = billingSkusParcelables[i];
                mPromoBillingSkus[i] = (BillingSku) parcelable;
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.mdrs_commons_api_billing_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        mListView = (ListView) findViewById(R.id.skus_list_view);
        mAdapter = new Adapter(getActivity());
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);
        // Binding comes after the adapter exists because onBillingReady adds the SKUs to it.
        bindBillingService();
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    protected String getTitle() {
        return "Upgrade to PRO";
    }

    @Override
    protected void updateUI() {
        super.updateUI();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        unbindBillingService();
    }

    private void bindBillingService() {
        DialogUtils.showProgressDialogOnUIThread(getActivity(), "Please wait...");
        // Targets the Play Store's billing service; setPackage restricts the bind to that one
        // package.
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        getActivity().bindService(serviceIntent, mBillingServiceConnection, Context.BIND_AUTO_CREATE);
    }

    private void unbindBillingService() {
        // Unbinds only after the connection has delivered a service; mBillingService is still null
        // before that.
        if (mBillingService != null) getActivity().unbindService(mBillingServiceConnection);
    }

    /**
     * True when exactly one SKU is offered; onActivityResult uses it to close the screen after a
     * non-success result.
     */
    private boolean singlePurchase() {
        return getEnabledBillingSkus().size() == 1;
    }

    /**
     * Builds a fresh list on each call. Promo SKUs are taken as given, unfiltered and in argument
     * order; otherwise only the app's SKUs that are enabled and whose provider equals google_play,
     * ignoring case, are kept. Example: enabled google_play SKUs with display orders 3 and 1 come
     * back as [1, 3], and a disabled SKU or one from another provider is dropped.
     */
    private List<BillingSku> getEnabledBillingSkus() {
        List<BillingSku> enabledSkus = new ArrayList<>();
        if (mPromoBillingSkus != null && mPromoBillingSkus.length > 0) {
            for (BillingSku sku : mPromoBillingSkus) {
                enabledSkus.add(sku);
            }
        } else {
            List<BillingSku> billingSkus = mMDRSApplication.getBillingSkus();
            if (billingSkus != null) {
                for (BillingSku billingSku : billingSkus) {
                    if (billingSku.isEnabled() && billingSku.getPaymentProvider().equalsIgnoreCase("google_play"))
                        enabledSkus.add(billingSku);
                }
            }
            // Sorting applies only to the application's SKUs; promo SKUs keep the order they were
            // passed in.
            Collections.sort(enabledSkus, new Comparator<BillingSku>() {
                @Override
                public int compare(BillingSku lhs, BillingSku rhs) {
                    return IntegerUtils.compare(lhs.getDisplayOrder(), rhs.getDisplayOrder());
                }
            });
        }
        return enabledSkus;
    }

    /**
     * Runs from onServiceConnected. getEnabledBillingSkus always returns a list, so the branch
     * depends on emptiness: no SKUs shows an error whose button finishes the activity, otherwise
     * the SKUs go into the adapter.
     */
    private void onBillingReady() {
        List<BillingSku> billingSkus = getEnabledBillingSkus();
        if (billingSkus != null && billingSkus.size() == 0) {
            logger.e(new Exception("no billingskus found for the app."));
            DialogUtils.showErrorOnUIThread(getActivity(), "Billing is not setup for this application.", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    getBaseActivity().finish();
                }
            });
        } else {
            mAdapter.addAll(billingSkus);
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Records the request in analytics, then on the UI thread asks the billing service for a buy
     * intent and launches it with BILLING_REQUEST_CODE. The activity is fetched first and nothing
     * runs if the fragment is already detached.
     */
    private void startPurchase(final BillingSku billingSku) {
        mAnalyticsProvider.recordAction("requested_billing",
                MapBuilder.newInstance().add("sku", billingSku.getSku()).build());

        new Thread(new Runnable() {
            @Override
            public void run() {
                final Activity activity = getActivity();
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Arguments are billing API version 3, this app's package name,
                                // the SKU id, its type (subs marks a subscription, as
                                // onActivityResult checks) and the developer payload from the
                                // application config.
                                Bundle buyIntentBundle = mBillingService.getBuyIntent(
                                        3,
                                        ApplicationUtils.getPackageName(),
                                        billingSku.getSku(),
                                        billingSku.getType(),
                                        mMDRSApplication.getBillingDeveloperPayload()
                                );
                                // BUY_INTENT carries the pending intent for the purchase screen;
                                // if it is missing, the resulting exception lands in the catch
                                // below.
                                PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                                activity.startIntentSenderForResult(
                                        pendingIntent.getIntentSender(),
                                        BILLING_REQUEST_CODE,
                                        new Intent(),
                                        Integer.valueOf(0),
                                        Integer.valueOf(0),
                                        Integer.valueOf(0));

                            } catch (Exception e) {
                                // Clearing the pending SKU re-enables taps; the error dialog's
                                // button then finishes the activity.
                                mRequestedSku = null;
                                logger.e(e);
                                DialogUtils.showErrorOnUIThread(activity,
                                        "Unable to perform your request.\nPlease make sure your device is connected to the internet. \n\nPlease contact us if you think you are receiving this message in error",
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                activity.finish();
                                            }
                                        });
                            }
                        }
                    });
                }
            }
        }).start();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Taps are ignored while a purchase is pending, so a double tap starts only one buy flow.
        if (mRequestedSku == null) {
            mRequestedSku = (BillingSku) mListView.getItemAtPosition(position);
            startPurchase(mRequestedSku);

        }
    }

    /**
     * Called on the UI thread once the server accepts the payment. It shows a non-cancellable
     * dialog whose OK button finishes the activity and records the payment in analytics; if the
     * fragment has detached, neither happens.
     */
    private void onSuccessfulPayment(Payment payment) {
        final Activity activity = getActivity();
        if (activity != null) {
            new AlertDialog.Builder(activity).setTitle("Thank you!")
                    .setMessage("Your payment is successful. You are now a PRO user.")
                    .setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    activity.finish();
                }
            }).show();

            mAnalyticsProvider.recordPayment(payment);
        }
    }

    /**
     * Posts the payment with the stored auth token on a background thread, because the Retrofit
     * call runs synchronously through execute. Success hands off to onSuccessfulPayment on the UI
     * thread. An error body or a thrown exception is logged, recorded as payment_api_save_error
     * and shown with a hint to restore purchases. The progress dialog is dismissed in finally, on
     * every path including the early return.
     */
    private void savePayment(final Payment payment) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String authToken = MDRSAuthPreferences.Instance.getAuthToken();
                DialogUtils.showProgressDialogOnUIThread(getActivity());
                try {
                    Response<MDRSApiResponse<Payment>> paymentResponse = mMDRSCommonsApi.savePayment(authToken, payment).execute();
                    if (paymentResponse.isSuccess()) {
                        final Activity activity = getActivity();
                        // A detached fragment drops the success silently; the finally block still
                        // runs.
                        if (activity == null) return;

                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                onSuccessfulPayment(payment);
                            }
                        });

                    } else {
                        // The error body is read as a string once here and reused for the log and
                        // the analytics event.
                        String error = paymentResponse.errorBody().string();
                        logger.e(new Exception(error));
                        mAnalyticsProvider.recordAction("payment_api_save_error", MapBuilder.newInstance().add("error", error).build());
                        DialogUtils.showErrorOnUIThread(getActivity(), "We are having trouble processing your payment.\n\n If you have already paid through the Google Play and believe you are receiving this message in error, please restore your purchases from the Settings screen.");
                    }
                } catch (Exception e) {
                    logger.e(e);
                    mAnalyticsProvider.recordAction("payment_api_save_error", MapBuilder.newInstance().add("error", e.toString()).build());
                    DialogUtils.showErrorOnUIThread(getActivity(), "We are having trouble processing your payment.\n\n If you have already paid through the Google Play and believe you are receiving this message in error, please restore your purchases from the Settings screen.");
                } finally {
                    DialogUtils.dismissProgressDialogOnUIThread(getActivity());
                }
            }
        }).start();
    }

    /**
     * Handles only BILLING_REQUEST_CODE. On success, the purchase JSON, the tapped SKU's price and
     * whether its type is subs are turned into a Payment and saved; a parsing or lookup failure
     * shows an error instead. Example: a result with no RESPONSE_CODE extra reads as 0 and is
     * treated as a success.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == BILLING_REQUEST_CODE) {
            int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
            if (responseCode == BILLING_RESPONSE_CODE_SUCCESS) {
                try {
                    String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
                    String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");

                    // mRequestedSku still holds the tapped SKU here, since it is cleared only
                    // after this block.
                    String paidAmount = mRequestedSku.getPrice();
                    boolean subs = mRequestedSku.getType().equalsIgnoreCase("subs");

                    Payment payment = MDRSPaymentUtils.getPayment(purchaseData, paidAmount, subs);
                    savePayment(payment);
                } catch (Exception e) {
                    logger.e(e);
                    DialogUtils.showErrorOnUIThread(getActivity(), "An error occured during your purchase. \n\nPlease contact us.");
                }
            } else {
                // With one SKU, a cancelled or failed purchase closes the screen; with several,
                // the list stays so another can be picked.
                if (singlePurchase()) {
                    getBaseActivity().finish();
                }
            }
            // Cleared after both branches so onItemClick accepts taps again.
            mRequestedSku = null;
        }
    }

    /**
     * Renders each SKU row with its name, description and optional subtitle parsed as HTML, plus a
     * drawable tinted with the app's primary color.
     */
    private static final class Adapter extends ArrayAdapter<BillingSku> {
        private MDRSApplication mMDRSApplication = AppDelegateBase.getInstance().getMdrsApplication();

        private Adapter(Context context) {
            super(context, 0);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = View.inflate(getContext(), R.layout.billing_sku_layout, null);

            ImageView ivIcon = (ImageView) view.findViewById(R.id.ivIcon);
            TextView skuTitle = (TextView) view.findViewById(R.id.skuTitle);
            TextView skuSubtitle = (TextView) view.findViewById(R.id.skuSubtitle);
            TextView skuDescription = (TextView) view.findViewById(R.id.skuDescription);

            BillingSku sku = getItem(position);
            String title = sku.getName();
            skuTitle.setText(Html.fromHtml(title));
            skuDescription.setText(Html.fromHtml(sku.getDescription()));
            // A blank subtitle is hidden with GONE so it takes no space in the row.
            if (!StringUtils.isBlank(sku.getSubtitle())) {
                skuSubtitle.setVisibility(View.VISIBLE);
                skuSubtitle.setText(Html.fromHtml(sku.getSubtitle()));
            } else {
                skuSubtitle.setVisibility(View.GONE);
            }

            // The primary color is a string parsed by Color.parseColor, for example #RRGGBB; an
            // unparseable value throws IllegalArgumentException.
            int primaryColor = Color.parseColor(mMDRSApplication.getApplicationColors().getPrimaryColor());
            ivIcon.setImageDrawable(DrawableUtils.getTintedDrawable(R.drawable.next21, primaryColor));

            return view;
        }
    }
}
