/*
 * Syncs Google Play purchases with the MDRS backend. It reads the user's owned in-app items and
 * subscriptions from the bound billing service, turns each purchase JSON into a Payment tagged
 * google_play, and replaces the user's google_play payments on the server with that list.
 * restorePurchases drives the flow through getPaymentsFromPlaystore, which binds, queries and
 * unbinds. Server calls run synchronously with execute, so these methods block and must run off
 * the main thread.
 */
package com.ixnenex.droidutils.billing;

import android.content.Context;
import android.os.Bundle;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;
import com.ixnenex.droidutils.AppDelegateBase;
import com.ixnenex.droidutils.ApplicationUtils;
import com.ixnenex.droidutils.StringUtils;
import com.ixnenex.droidutils.analytics.AnalyticsProvider;
import com.ixnenex.droidutils.api.mdrscommons.MDRSApiResponse;
import com.ixnenex.droidutils.api.mdrscommons.MDRSCommonsApi;
import com.ixnenex.droidutils.api.mdrscommons.Payment;
import com.ixnenex.droidutils.api.mdrscommons.User;
import com.ixnenex.droidutils.auth.MDRSAuthPreferences;
import com.ixnenex.droidutils.logging.Logger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Response;

/*
BILLING_RESPONSE_RESULT_OK = 0;
BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;
BILLING_RESPONSE_RESULT_DEVELOPER_ERROR = 5;
BILLING_RESPONSE_RESULT_ERROR = 6;
BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;
 */
/*
purchaseState:
0     0  Purchased
1     1  Canceled
2     2  Refunded
*/
public final class MDRSPaymentUtils {
    /**
     * Item type strings passed to getPurchases; in-app items and subscriptions are queried
     * separately.
     */
    public static final String PURCHASE_TYPE_INAPP = "inapp";
    public static final String PURCHASE_TYPE_SUBSCRIPTION = "subs";
    public static final int BILLING_VERSION = 3;
    private static final String TAG = MDRSPaymentUtils.class.getSimpleName();
    /**
     * These handles are read from AppDelegateBase when the class loads, so its instance must exist
     * before this class is first used.
     */
    private static final Logger logger = AppDelegateBase.getInstance().getLogger(TAG);
    private static final MDRSCommonsApi mCommonsApi = AppDelegateBase.getInstance().getMdrsCommonsApi();
    private static final AnalyticsProvider mAnalyticsProvider = AppDelegateBase.getInstance().getAnalyticsProvider();

    private MDRSPaymentUtils() {
    }

    /*
    exchange all payments in mdrs api with what is in your user's gplay profile
     */
    public static List<Payment> restorePurchases(Context context) throws Exception {
        // Every server call below uses this token. Deletes run before saves, and the first failed
        // response throws and stops the remaining calls.
        String authToken = MDRSAuthPreferences.Instance.getAuthToken();

        //delete all google_play payments
        List<Payment> userPaymentsFromApi;
        Response<MDRSApiResponse<User>> userResponse = mCommonsApi.getSelfUser(authToken).execute();
        if (!userResponse.isSuccess()) {
            throw new Exception(userResponse.errorBody().string());
        }
        userPaymentsFromApi = userResponse.body().getResult().getPayments();
        // Only payments whose provider equals google_play, ignoring case, are deleted; other
        // providers and payments with no provider are kept.
        for (Payment payment : userPaymentsFromApi) {
            if (payment.getPaymentProvider() != null && payment.getPaymentProvider().equalsIgnoreCase("google_play")) {
                Response<MDRSApiResponse> deleteResponse = mCommonsApi.deleteUserPayment(authToken, payment.getId()).execute();
                if (!deleteResponse.isSuccess()) {
                    throw new Exception(deleteResponse.errorBody().string());
                }
            }
        }

        //restore by sending to the MDRS api all gplay payments
        List<Payment> playStorePayments = getPaymentsFromPlaystore(context);
        // Each Play Store purchase is saved as a payment. The returned list is what the Play Store
        // gave, not the server's responses.
        for (Payment playStorePayment : playStorePayments) {
            Response<MDRSApiResponse<Payment>> paymentResponse = AppDelegateBase.getInstance().getMdrsCommonsApi().savePayment(authToken, playStorePayment).execute();
            if (!paymentResponse.isSuccess()) {
                throw new IOException(paymentResponse.errorBody().string());
            }
        }
        return playStorePayments;
    }

    public static List<Payment> getPaymentsFromPlaystore(Context context) throws
            TimeoutException, InterruptedException, RemoteException {
        List<Payment> payments = new ArrayList<Payment>();
        PlaystoreBillingContainer billingContainer = null;
        try {
            billingContainer = BillingUtils.getBoundBillingService(context);
            IInAppBillingService billingService = billingContainer.getBillingService();
            // Both queries share one binding. In-app results come first in the returned list, and
            // subscription entries are marked auto-renewing.
            Bundle inappPurchases = billingService.getPurchases(BILLING_VERSION, ApplicationUtils.getPackageName(), PURCHASE_TYPE_INAPP, null);
            Bundle subsPurchases = billingService.getPurchases(BILLING_VERSION, ApplicationUtils.getPackageName(), PURCHASE_TYPE_SUBSCRIPTION, null);
            List<Payment> inappPayments = getPaymentsFromPlaystoreBundle(inappPurchases, false);
            List<Payment> subsPayments = getPaymentsFromPlaystoreBundle(subsPurchases, true);
            if (inappPayments != null) {
                payments.addAll(inappPayments);
            }
            if (subsPayments != null) {
                payments.addAll(subsPayments);
            }
        } finally {
            // The binding is released even when a query throws. A null connection means binding
            // never completed, so there is nothing to unbind.
            if (billingContainer != null && billingContainer.getServiceConnection() != null) {
                context.unbindService(billingContainer.getServiceConnection());
            }
        }
        return payments;
    }

    private static List<Payment> getPaymentsFromPlaystoreBundle(Bundle bundle, boolean isAutoRenewing) {
        List<Payment> payments = new ArrayList<Payment>();
        // Response code 0 is the OK result; any other code yields an empty list rather than an
        // error.
        int response = bundle.getInt("RESPONSE_CODE");
        if (response == 0) {
            ArrayList<String> purchasedSkus = bundle.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
            ArrayList<String> purchasedSkuDatas = bundle.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            ArrayList<String> purchaseSignatures = bundle.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
            // The lists are parallel, with index i describing the same purchase in each; only the
            // purchase data string is used.
            for (int i = 0; i < purchasedSkus.size(); ++i) {
                String sku = purchasedSkus.get(i);
                String purchaseData = purchasedSkuDatas.get(i);
                try {
                    // Restored purchases carry restore_purchase as their paid amount. A purchase
                    // whose JSON fails to parse is logged and skipped, so the others are still
                    // returned.
                    Payment payment = getPayment(purchaseData, "restore_purchase", isAutoRenewing);
                    payments.add(payment);
                } catch (JSONException e) {
                    logger.e(e);
                }
            }
        }
        return payments;
    }

    /**
     * Absent fields become null, while purchaseState defaults to 0 (Purchased) and purchaseTime
     * defaults to 0.
     */
    public static Payment getPayment(String purchaseData, String paidAmount, boolean isAutoRenewing) throws JSONException {
        JSONObject jo = new JSONObject(purchaseData);
        String sku = jo.optString("productId", null);
        //==transactionId
        String orderId = jo.optString("orderId", null);
        String purchaseToken = jo.optString("purchaseToken", null);
        String developerPayload = jo.optString("developerPayload", null);
        int purchaseState = jo.optInt("purchaseState", 0);
        Long purchaseTime = jo.optLong("purchaseTime", 0);
        // Without an order id, a random UUID is used instead. For example, JSON lacking orderId
        // gets a fresh UUID as its order number, and the id is derived from that UUID.
        if (StringUtils.isBlank(orderId)) {
            orderId = UUID.randomUUID().toString();
        }
        String appName = AppDelegateBase.getInstance().getMdrsApplication().getName();
        // The id is derived from the order id through StringUtils.alphaNumberic; the order number
        // keeps the raw value.
        String id = StringUtils.alphaNumberic(orderId);
        Payment payment = new Payment();
        payment.setId(id);
        payment.setAppname(appName);
        // The username comes from the stored auth preferences, not from the purchase data.
        payment.setUsername(MDRSAuthPreferences.Instance.getUserName());
        payment.setPaymentProvider("google_play");
        payment.setOrderNumber(orderId);
        payment.setPaymentToken(purchaseToken);
        payment.setDeveloperPayload(developerPayload);
        payment.setPaymentState(purchaseState);
        payment.setBillingSku(sku);
        payment.setAutoRenewing(isAutoRenewing);
        payment.setUtcCreateDate(purchaseTime);
        payment.setPaidAmount(paidAmount);
        return payment;
    }

}
