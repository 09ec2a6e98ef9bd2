// Stand-in for the SDK's splash ad that the base activities show as an interstitial: it is SplashAd, shows the ad once loaded and reports its end.
package com.dalvavel.adsdk.browser;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class SplashInterstitial extends SplashAd {

    public interface AdListener {
        void onAdLoadingSucceeded();

        void onAdLoadingFailed(int errorCode);
    }

    /**
     * @param onEnd runs when the ad fails to load or is closed.
     */
    public SplashInterstitial(Context context, String adKey, final Runnable onEnd, boolean showCloseButton, boolean testMode, boolean debug) {
        this(context, adKey, new com.google.android.gms.ads.AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                onEnd.run();
            }

            @Override
            public void onAdClosed() {
                onEnd.run();
            }
        }, showCloseButton, testMode, debug);
    }

    public SplashInterstitial(Context context, String adKey, final AdListener listener, boolean showCloseButton, boolean testMode, boolean debug) {
        this(context, adKey, new com.google.android.gms.ads.AdListener() {
            @Override
            public void onAdLoaded() {
                listener.onAdLoadingSucceeded();
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                listener.onAdLoadingFailed(errorCode);
            }
        }, showCloseButton, testMode, debug);
    }

    /**
     * Failures may come from the request thread, so they reach the listener on the main looper.
     * The error code is the AdError's ordinal.
     */
    public SplashInterstitial(Context context, String adKey, final com.google.android.gms.ads.AdListener listener, boolean showCloseButton, boolean testMode, boolean debug) {
        super(context, adKey, new SplashListener() {
            @Override
            public void onLoaded(SplashAd visualAd) {
                listener.onAdLoaded();
                visualAd.show();
            }

            @Override
            public void onFailed(SplashAd visualAd, final AdError error) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onAdFailedToLoad(error.ordinal());
                    }
                });
            }

            @Override
            public void onClosed(SplashAd visualAd) {
                listener.onAdClosed();
            }
        }, showCloseButton, testMode, debug);
    }
}
