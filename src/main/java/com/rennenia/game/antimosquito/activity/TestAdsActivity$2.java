package com.rennenia.game.antimosquito.activity;

import android.widget.Toast;

import com.google.android.gms.ads.AdListener;

class TestAdsActivity$2 extends AdListener {
    final TestAdsActivity activity;

    TestAdsActivity$2(TestAdsActivity activity) {
        super();
        this.activity = activity;
    }

    /**
     * The overlay from showInterstitial is hidden first, then the ad is shown at once.
     */
    @Override
    public void onAdLoaded() {
        super.onAdLoaded();
        activity.hideFullScreenLoading();
        if(activity.interstitialAd != null) {
            activity.interstitialAd.show();
            String adapter = activity.interstitialAd.getMediationAdapterClassName();
            Toast.makeText(activity, "interstitial " + (adapter == null?"AdMob":adapter), Toast.LENGTH_LONG).show();
        }

    }

    @Override
    public void onAdFailedToLoad(int errorCode) {
        super.onAdFailedToLoad(errorCode);
        activity.hideFullScreenLoading();
    }
}
