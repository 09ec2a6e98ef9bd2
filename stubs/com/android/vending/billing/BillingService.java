// Stand-in for the store's in-app billing service: billing works, nothing is owned, every purchase is cancelled by the user.
package com.android.vending.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class BillingService {

    public static final String PURCHASE_DATA = "INAPP_PURCHASE_DATA";

    /** Set only by a test's own call: the next purchase of this SKU completes. */
    static String approvedSku;

    public static void approveNextPurchase(String sku) {
        approvedSku = sku;
    }

    public static boolean isBillingSupported(String packageName) {
        return true;
    }

    /** Purchase data of the owned items: none. */
    public static List<String> getPurchases(String packageName) {
        return new ArrayList<String>();
    }

    public static String getSkuDetails(String sku) throws JSONException {
        return new JSONObject().put("productId", sku).put("price", "$0.99").toString();
    }

    public static Intent getBuyIntent(Context context, String sku, String payload) {
        return new Intent(context, PurchaseScreen.class).putExtra("sku", sku).putExtra("payload", payload);
    }

    /** The store's purchase screen: the user cancels, unless a test approved this SKU. */
    public static class PurchaseScreen extends Activity {

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            String sku = getIntent().getStringExtra("sku");
            Intent data = new Intent();
            setResult(RESULT_CANCELED, data);
            if (sku.equals(approvedSku)) {
                approvedSku = null;
                try {
                    data.putExtra(PURCHASE_DATA, new JSONObject().put("productId", sku).put("purchaseState", 0)
                            .put("developerPayload", getIntent().getStringExtra("payload")).toString());
                    setResult(RESULT_OK, data);
                } catch (JSONException e) {
                }
            }
            finish();
        }
    }
}
