/*
 * Test screen that loads banner, interstitial and rewarded ads through mediation, and toasts the
 * name of the mediation adapter that served each banner or interstitial. onCreate initialises the
 * ad SDKs, registers the rewarded listener and starts the first rewarded load. RewardedListener
 * then enables or disables the rewarded button on the main thread through the shared handler. Each
 * interstitial click builds a fresh InterstitialAd, and InterstitialListener shows it as soon as
 * it loads. Every lifecycle callback is also forwarded to Chartboost.
 */
package com.rennenia.game.antimosquito.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.adcolony.sdk.AdColony;
import com.chartboost.sdk.Chartboost;
import com.rennenia.applib.activity.BaseActivity;
import com.rennenia.game.antimosquito.utils.GunReceiver;
import com.rennenia.game.antimosquito.utils.InvasionNotificator;
import com.flurry.android.FlurryAgent;
import com.google.ads.mediation.a.a_2;
import com.google.ads.mediation.b.c;
import com.google.ads.mediation.chartboost.ChartboostAdapter;
import com.google.ads.mediation.chartboost.b;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.inmobi.sdk.InMobiSdk;
import com.jirbo.adcolony.AdColonyAdapter;
import com.jirbo.adcolony.AdColonyBundleBuilder;
import com.mopub.mobileads.dfp.adapters.MoPubAdapter;
import com.zanzaragames.antimosquito.R;

public class TestAdsActivity extends BaseActivity {

    /**
     * First child of the banner layout cast to AdView, or null when there is no child or the cast
     * fails. BannerListener reads it to name the adapter.
     */
    AdView bannerView;
    /**
     * Replaced on every interstitial click, so InterstitialListener always shows the most recently
     * requested instance.
     */
    InterstitialAd interstitialAd;
    /**
     * Created in onCreate on the main thread, so Runnables posted to it by RewardedListener change
     * the button there.
     */
    Handler handler;
    View rewardedButton;
    private RewardedVideoAd rewardedVideoAd;

    /**
     * The three listeners are built at field initialisation and each keeps a reference to this
     * activity.
     */
    private AdListener bannerListener = new BannerListener(this);

    private AdListener interstitialListener = new InterstitialListener(this);

    private RewardedVideoAdListener rewardedListener = new RewardedListener(this);

    /**
     * The lint warning is silenced because onCreate calls initActivityWithFeatures rather than
     * super.onCreate.
     */
    @SuppressLint("MissingSuperCall")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.initActivityWithFeatures(savedInstanceState, 1);
        setContentView(R.layout.activity_testads);

        setAdListener(bannerListener);
        handler = new Handler();

        rewardedButton = findViewById(R.id.rewardedButton);

        MobileAds.initialize(getApplicationContext());

        // The listener is registered here, before loadRewardedAd runs at the end of onCreate, so
        // the first load's callbacks reach it.
        rewardedVideoAd = MobileAds.getRewardedVideoAdInstance(this);
        rewardedVideoAd.setRewardedVideoAdListener(rewardedListener);

        AdColony.configure(this, "YOUR_ADCOLONY_APP_ID", "YOUR_ADCOLONY_ZONE_ID");

        Chartboost.startWithAppId(this, "YOUR_CHARTBOOST_APP_ID", "YOUR_CHARTBOOST_APP_SIGNATURE");

        Chartboost.onCreate(this);

        new FlurryAgent.Builder()
                .withLogEnabled(true)
                .build(this, "YOUR_FLURRY_API_KEY");

        InMobiSdk.init(this, "YOUR_INMOBI_ACCOUNT_ID");

        RelativeLayout adViewLayout = (RelativeLayout) findViewById(R.id.ad_view_layout);
        // A missing layout or a first child that is not an AdView throws, and either case leaves
        // bannerView null. An empty layout also gives null, because getChildAt(0) returns null.
        try {
            bannerView = (AdView) adViewLayout.getChildAt(0);
        } catch (Exception e) {
            bannerView = null;
        }

        loadRewardedAd();
    }

    @Override
    protected void onResume() {

        super.onResume();
        Chartboost.onResume(this);
    }


    @Override
    protected void onStart() {

        super.onStart();
        GunReceiver.schedule(this);
        InvasionNotificator.scheduleInvasionAlarm(this);
        Chartboost.onStart(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        Chartboost.onPause(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        Chartboost.onStop(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        rewardedVideoAd.destroy(this);
        Chartboost.onDestroy(this);
    }

    @Override
    public void onBackPressed() {

        // Chartboost.onBackPressed returns true when Chartboost consumed the press, for example by
        // closing its own ad. Only otherwise does the activity handle back.
        if (!Chartboost.onBackPressed()) {
            super.onBackPressed();
        }
    }

    /**
     * Builds a new InterstitialAd with the interstitial request, loads it and shows the loading
     * overlay, then always returns true. Showing the ad happens later, in
     * InterstitialListener.onAdLoaded.
     */
    private boolean showInterstitial() {
        AdRequest request = buildInterstitialRequest();
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getString(R.string.applib_interstitial_id));
        interstitialAd.setAdListener(interstitialListener);
        interstitialAd.loadAd(request);
        showFullScreenLoading();
        return true;
    }

    /**
     * When an ad is already loaded, the listener's loaded callback is called directly instead of
     * loading again. This still re-enables the rewarded button.
     */
    final void loadRewardedAd() {
        if (!rewardedVideoAd.isLoaded()) {
            rewardedVideoAd.loadAd(getString(R.string.applib_ads_video_id), buildRewardedRequest());
        } else {
            rewardedListener.onRewardedVideoAdLoaded();
        }
    }

    /**
     * Each extras bundle is keyed by the adapter class that receives it: AdColony, Chartboost, a_2
     * and MoPub. Rewarded and interstitial requests share these four.
     */
    protected AdRequest buildRewardedRequest() {

        AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
        // ------ AdColony adapter ----- //
        AdColonyBundleBuilder.setZoneId("YOUR_ADCOLONY_ZONE_ID");
        adRequestBuilder.addNetworkExtrasBundle(AdColonyAdapter.class, AdColonyBundleBuilder.build());
        // ----------------------------- //

        // ------ Chartboost adapter ----- //
        adRequestBuilder.addNetworkExtrasBundle(ChartboostAdapter.class, new b().a());
        // ----------------------------- //

        Bundle networkExtras = new Bundle(1);
        networkExtras.putBoolean("loggingEnabled", true);
        adRequestBuilder.addNetworkExtrasBundle(a_2.class, networkExtras);


        // ------ MoPub adapter ----- //
        adRequestBuilder.addNetworkExtrasBundle(MoPubAdapter.class,
                new MoPubAdapter.BundleBuilder()
                        .setPrivacyIconSize(15)
                        .build());
        // ----------------------------- //

        return adRequestBuilder.build();
    }

    /**
     * Same extras as buildRewardedRequest, plus one more empty extras bundle that only interstitial
     * requests carry.
     */
    @Override
    protected AdRequest buildInterstitialRequest() {

        AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
        // ------ AdColony adapter ----- //
        AdColonyBundleBuilder.setZoneId("YOUR_ADCOLONY_ZONE_ID");
        adRequestBuilder.addNetworkExtrasBundle(AdColonyAdapter.class, AdColonyBundleBuilder.build());
        // ----------------------------- //

        // ------ Chartboost adapter ----- //
        adRequestBuilder.addNetworkExtrasBundle(ChartboostAdapter.class, new b().a());
        // ----------------------------- //

        Bundle networkExtras = new Bundle(1);
        networkExtras.putBoolean("loggingEnabled", true);
        adRequestBuilder.addNetworkExtrasBundle(a_2.class, networkExtras);
        adRequestBuilder.addNetworkExtrasBundle(c.class, new Bundle());


        // ------ MoPub adapter ----- //
        adRequestBuilder.addNetworkExtrasBundle(MoPubAdapter.class,
                new MoPubAdapter.BundleBuilder()
                        .setPrivacyIconSize(15)
                        .build());
        // ----------------------------- //

        return adRequestBuilder.build();
    }

    /**
     * Banner requests carry only the a_2 and MoPub extras, not the AdColony or Chartboost ones.
     */
    @Override
    protected AdRequest buildBannerRequest() {

        AdRequest.Builder adRequestBuilder = new AdRequest.Builder();


        Bundle networkExtras = new Bundle(1);
        networkExtras.putBoolean("loggingEnabled", true);
        adRequestBuilder.addNetworkExtrasBundle(a_2.class, networkExtras);


        // ------ MoPub adapter ----- //
        adRequestBuilder.addNetworkExtrasBundle(MoPubAdapter.class,
                new MoPubAdapter.BundleBuilder()
                        .setPrivacyIconSize(15)
                        .build());
        // ----------------------------- //

        return adRequestBuilder.build();
    }

    public void onInterstitialClick(View v) {


        showInterstitial();

    }

    /**
     * Empties the layout found by R.id.b, asks the base activity to load a banner, then re-reads
     * the first child. If the layout is still empty, bannerView becomes null and BannerListener
     * shows no toast.
     */
    public void onBannerClick(View v) {
        RelativeLayout adViewLayout = (RelativeLayout) findViewById(R.id.b);
        adViewLayout.removeAllViews();
        loadBannerAd();
        try {
            bannerView = (AdView) adViewLayout.getChildAt(0);
        } catch (Exception e) {
            bannerView = null;
        }

    }

    public void onRewardedClick(View v) {
        // The isEnabled check, together with disabling the button right before show(), stops a
        // second tap from showing the same ad twice.
        if (v.isEnabled() && rewardedVideoAd != null && rewardedVideoAd.isLoaded()) {
            // The button stays disabled until a later load succeeds. Closing the ad triggers that
            // reload in RewardedListener.onRewardedVideoAdClosed.
            v.setEnabled(false);
            rewardedVideoAd.show();
        }
    }

    static class BannerListener extends AdListener {
        final TestAdsActivity activity;

        BannerListener(TestAdsActivity activity) {
            super();
            this.activity = activity;
        }

        @Override
        public void onAdLoaded() {
            super.onAdLoaded();
            // A null adapter name is shown as AdMob in the toast, for example "banner AdMob".
            if(this.activity.bannerView != null) {
                String adapter = this.activity.bannerView.getMediationAdapterClassName();
                Toast.makeText(this.activity, "banner " + (adapter == null?"AdMob":adapter), Toast.LENGTH_LONG).show();
            }

        }
    }

    static class InterstitialListener extends AdListener {
        final TestAdsActivity activity;

        InterstitialListener(TestAdsActivity activity) {
            super();
            this.activity = activity;
        }

        @Override
        public void onAdLoaded() {
            super.onAdLoaded();
            // The overlay is hidden on success here and on failure in onAdFailedToLoad, so it
            // never stays up after a load finishes.
            activity.hideFullScreenLoading();
            if(activity.interstitialAd != null) {
                // The interstitial is shown immediately on load, with no separate show step.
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

    static class RewardedListener implements RewardedVideoAdListener {
        final TestAdsActivity activity;

        RewardedListener(TestAdsActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onRewardedVideoAdLoaded() {
            // Posted through the activity's main-thread handler rather than touching the button
            // from the callback directly.
            this.activity.handler.post(new ButtonEnabler(this));
        }

        @Override
        public void onRewardedVideoAdOpened() {
        }

        @Override
        public void onRewardedVideoStarted() {
        }

        @Override
        public void onRewardedVideoAdClosed() {
            // Reloading on close keeps one rewarded ad ready, and the button comes back once that
            // load succeeds.
            this.activity.loadRewardedAd();
        }

        @Override
        public void onRewarded(RewardItem rewardItem) {
        }

        @Override
        public void onRewardedVideoAdLeftApplication() {
        }

        @Override
        public void onRewardedVideoAdFailedToLoad(int i) {
            // A failed load only disables the button. No retry is scheduled, so the button stays
            // off until loadRewardedAd is called again.
            this.activity.handler.post(new ButtonDisabler(this));
        }

        /**
         * Enables the rewarded button; it is posted through handler so it runs on the main thread.
         */
        static class ButtonEnabler implements Runnable {
            final RewardedListener listener;

            ButtonEnabler(final RewardedListener listener) {
                this.listener = listener;
            }

            @Override
            public void run() {
                this.listener.activity.rewardedButton.setEnabled(true);
            }
        }

        /**
         * Disables the rewarded button after a failed load, on the main thread via handler.
         */
        static class ButtonDisabler implements Runnable {
            final RewardedListener listener;

            ButtonDisabler(final RewardedListener listener) {
                this.listener = listener;
            }

            @Override
            public void run() {
                this.listener.activity.rewardedButton.setEnabled(false);
            }
        }
    }
}
