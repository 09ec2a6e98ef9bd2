package com.rennenia.applib.activity;

import com.samsung.android.sdk.iap.lib.listener.OnPaymentListener;

public class SamsungBaseBillingActivity extends BaseAppCompatActivity
        implements OnPaymentListener {

    @Override
    protected void refreshBuyItem() {
        super.refreshBuyItem();
        setupBannerAd();
    }

}
