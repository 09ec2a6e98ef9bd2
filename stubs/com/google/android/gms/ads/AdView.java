// Stand-in for the Google Mobile Ads banner AdView: a plain View that reports a load on loadAd.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

public class AdView extends View {

    private AdListener listener;

    public AdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdSize(AdSize adSize) {
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    /**
     * Reports onAdLoaded, or onAdFailedToLoad while offline, on the main looper.
     */
    public void loadAd(AdRequest request) {
        // Nothing is fetched here: connectivity alone picks loaded or no fill, where the real
        // AdView requests an ad over the network.
        final boolean online = MobileAds.isOnline(getContext());
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener == null) {
                    return;
                }
                if (online) {
                    listener.onAdLoaded();
                } else {
                    listener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
                }
            }
        });
    }

    public void pause() {
    }

    public void resume() {
    }

    public String getMediationAdapterClassName() {
        return null;
    }
}
