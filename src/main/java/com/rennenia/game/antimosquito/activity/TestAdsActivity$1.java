package com.rennenia.game.antimosquito.activity;

import android.widget.Toast;

import com.google.android.gms.ads.AdListener;

/**
 * Banner listener that names the serving adapter after each load; a null adapter class name is
 * shown as AdMob.
 */
class TestAdsActivity$1 extends AdListener {
    final TestAdsActivity activity;

    TestAdsActivity$1(TestAdsActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void onAdLoaded() {
        super.onAdLoaded();
        if(this.activity.bannerView != null) {
            String adapter = this.activity.bannerView.getMediationAdapterClassName();
            Toast.makeText(this.activity, "banner " + (adapter == null?"AdMob":adapter), Toast.LENGTH_LONG).show();
        }

    }
}
