/*
 * Handles payment callbacks from the in-app purchase listener. When the result's d() returns true,
 * an alert with a dismiss-only button is shown. Any other result stores the premium flag and
 * refreshes the purchase UI. Every refresh of the buy item also sets up the banner ad again.
 */
package com.rennenia.applib.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.d.a.a.a.b.a;
import com.rennenia.applib.R;
import com.rennenia.applib.logic.Settings;
import com.samsung.android.sdk.iap.lib.listener.OnPaymentListener;

public class SamsungBaseBillingActivity extends BaseAppCompatActivity
        implements OnPaymentListener {

    @Override
    protected void refreshBuyItem() {
        // The base refresh runs first, then ad setup, so each caller of refreshBuyItem also
        // re-runs setupBannerAd.
        super.refreshBuyItem();
        setupBannerAd();
    }

    /**
     * A paid item unlocks the full version; a failed or cancelled payment is reported in a dialog.
     */
    public void onPayment(a.c result, String purchasedItemId) {
        if (result.d()) {
            new AlertDialog.Builder(this).setTitle(R.string.V).setMessage(R.string.T)
                    .setNeutralButton("OK", new DismissClick()).show();
        } else {
            // The flag is saved through the application context before onPurchaseFinished and
            // refreshBuyItem run, so it is already stored when they are called.
            Settings.setPremiumPurchased(getApplicationContext(), true);
            onPurchaseFinished();
            refreshBuyItem();
        }
    }

    /**
     * Only closes the dialog and keeps no reference to the activity.
     */
    static class DismissClick implements DialogInterface.OnClickListener {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
        }
    }
}
