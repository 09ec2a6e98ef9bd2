/*
 * Billing helper that talks to BillingService through state-checked calls. startSetup must succeed
 * first: until it does, and again after dispose(), the query and purchase calls throw
 * IllegalStateException. The query and setup calls run synchronously and call their listener
 * before returning. A purchase is a pending flow: launchPurchaseFlow stores the request code,
 * listener and payload, and handleActivityResult consumes them once. The developer payload is
 * matched against the purchase that comes back.
 */
package com.rennenia.applib.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.android.vending.billing.BillingService;

import org.json.JSONException;

import java.util.List;

/**
 * Talks to the store's in-app billing service: setup, inventory queries and the purchase flow.
 * The store's answer to a purchase returns through the activity's onActivityResult, which hands
 * it to handleActivityResult; a purchase counts only when it carries the developer payload given
 * to launchPurchaseFlow.
 */
public class IabHelper {

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    /**
     * requestCode, payload and purchaseListener describe at most one pending flow; a second launch
     * overwrites the first.
     */
    Context context;
    boolean setupDone;
    int requestCode;
    String payload;
    OnIabPurchaseFinishedListener purchaseListener;

    public IabHelper(Context context, String base64PublicKey) {
        this.context = context;
    }

    public void startSetup(OnIabSetupFinishedListener listener) {
        setupDone = BillingService.isBillingSupported(context.getPackageName());
        // Response 0 counts as success and 3 as billing unavailable; the listener runs before
        // startSetup returns.
        listener.onIabSetupFinished(setupDone ? new IabResult(0, "Setup successful.")
                : new IabResult(3, "Billing unavailable."));
    }

    /**
     * @throws IllegalStateException when setup has not succeeded or the helper is disposed
     */
    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus,
            QueryInventoryFinishedListener listener) {
        // Despite its name the query runs on the calling thread, and the listener is called before
        // this method returns.
        checkSetupDone();
        Inventory inventory = new Inventory();
        IabResult result = new IabResult(0, "Inventory refresh successful.");
        // A JSON error stops the loop, but the listener still gets the entries parsed so far,
        // together with response -1002.
        try {
            for (String data : BillingService.getPurchases(context.getPackageName())) {
                Purchase purchase = new Purchase(data);
                // Keyed by SKU, so a later purchase of the same SKU replaces an earlier one.
                inventory.purchaseMap.put(purchase.getSku(), purchase);
            }
            if (querySkuDetails) {
                // moreSkus is read only when querySkuDetails is true.
                for (String sku : moreSkus) {
                    inventory.skuMap.put(sku, new SkuDetails(sku, BillingService.getSkuDetails(sku)));
                }
            }
        } catch (JSONException e) {
            result = new IabResult(-1002, "Bad response from the store: " + e.getMessage());
        }
        listener.onQueryInventoryFinished(result, inventory);
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
            OnIabPurchaseFinishedListener listener, String extraData) {
        checkSetupDone();
        // The flow state is saved before the store activity starts, so the result can be matched
        // to this flow when it returns.
        this.requestCode = requestCode;
        purchaseListener = listener;
        payload = extraData;
        act.startActivityForResult(BillingService.getBuyIntent(act, sku, extraData), requestCode);
    }

    /**
     * @return false when the result does not belong to a pending purchase flow
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // A result with another request code, or one arriving when no flow is pending, is left to
        // the caller, who gets false.
        if (requestCode != this.requestCode || purchaseListener == null) {
            return false;
        }
        OnIabPurchaseFinishedListener listener = purchaseListener;
        // The listener is cleared before it is called, so a repeated result with the same code
        // returns false and is not reported twice.
        purchaseListener = null;
        Purchase purchase = null;
        // This default covers RESULT_CANCELED and a successful result that carries no purchase
        // data.
        IabResult result = new IabResult(-1005, "User canceled.");
        String purchaseData = data.getStringExtra(BillingService.PURCHASE_DATA);
        if (resultCode == Activity.RESULT_OK && purchaseData != null) {
            try {
                purchase = new Purchase(purchaseData);
                // For example, a flow launched with extraData "abc" succeeds only if the
                // purchase's developerPayload is also "abc"; otherwise the result is -1003, naming
                // the SKU.
                result = payload.equals(purchase.getDeveloperPayload()) ? new IabResult(0, "Success.")
                        : new IabResult(-1003, "Developer payload mismatch: " + purchase.getSku());
            } catch (JSONException e) {
                result = new IabResult(-1002, "Bad purchase data: " + e.getMessage());
            }
        }
        Log.d("IabHelper", "Purchase finished: " + result);
        // The listener receives the purchase only on success; on a mismatch or a parse error it
        // gets null.
        listener.onIabPurchaseFinished(result, result.isSuccess() ? purchase : null);
        return true;
    }

    /**
     * Drops a purchase flow still waiting for its result.
     */
    public void stop() {
        purchaseListener = null;
    }

    public void dispose() {
        // Clearing setupDone makes every later query or launch throw until startSetup succeeds
        // again.
        setupDone = false;
        purchaseListener = null;
    }

    private void checkSetupDone() {
        if (!setupDone) {
            throw new IllegalStateException("IAB helper is not set up.");
        }
    }
}
