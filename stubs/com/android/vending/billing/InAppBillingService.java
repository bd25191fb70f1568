// Stand-in for the Play Store's billing service (bound with the intent action
// "com.android.vending.billing.InAppBillingService.BIND", package "com.android.vending"). No
// store exists here, so it answers unpaid: no purchases, and every purchase request comes back
// ITEM_UNAVAILABLE with no buy intent. Tests register its binder for that intent with
// Robolectric; only a test subclass that overrides purchases() can make a user paid.
package com.android.vending.billing;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class InAppBillingService extends Service {
    public static final int RESULT_OK = 0;
    public static final int RESULT_ITEM_UNAVAILABLE = 4;
    public static final int RESULT_ERROR = 6;

    private final IInAppBillingService.Stub binder = new IInAppBillingService.Stub() {
        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            Bundle result = new Bundle();
            ArrayList<String> skus = new ArrayList<>();
            ArrayList<String> data = new ArrayList<>(purchases(type));
            try {
                for (String purchase : data) {
                    skus.add(new JSONObject(purchase).getString("productId"));
                }
            } catch (JSONException e) {
                result.putInt("RESPONSE_CODE", RESULT_ERROR);
                return result;
            }
            result.putInt("RESPONSE_CODE", RESULT_OK);
            result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
            result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
            result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<>(Collections.nCopies(data.size(), "")));
            return result;
        }

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
            Bundle result = new Bundle();
            result.putInt("RESPONSE_CODE", RESULT_ITEM_UNAVAILABLE);
            return result;
        }
    };

    /** Purchase data (JSON with at least "productId") owned for the type "inapp" or "subs". */
    protected List<String> purchases(String type) {
        return Collections.emptyList();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
