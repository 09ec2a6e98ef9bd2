package com.dalvavel.adsdk.loader;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.os.Looper;
import android.util.Log;
import android.view.View;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.dalvavel.adsdk.AdContent;
import com.dalvavel.adsdk.AdOptions;
import com.dalvavel.adsdk.ImageAdView;
import com.dalvavel.adsdk.ShowMode;
import com.dalvavel.adsdk.browser.AdBrowserView;
import com.dalvavel.adsdk.browser.AdError;
import com.dalvavel.adsdk.browser.SplashAd;
import com.dalvavel.adsdk.browser.SplashListener;

import java.util.List;

/**
 * Runnable that builds one ad per run and hands it to the on* hooks, which subclasses override.
 * Splash and AdMob objects are built on the main looper, so their hooks run on the main thread.
 */
public class AdLoaderThread implements Runnable {

    Context context;
    AdOptions config;
    ShowMode showMode;

    AdContent details;
    View adView;

    public AdLoaderThread(Context context, AdOptions config, ShowMode showMode){

        this.context = context;
        this.config = config;
        this.showMode = showMode;

    }


    /**
     * Callback used to obtain the ad content once it gets downloaded and processed by
     * the framework
     * @param details content of the ad
     */
    public void onDetailsReady(AdContent details){}


    /**
     * Callback used to pass the view constructed using the ad content.
     * In case of static image ads, this callback is called immediately after {@see onDetailsReady}
     * @param view the ad creative view which has to be added to the client application layout
     */
    public void onViewCreated(View view) {

        if(config.isLoggingEnabled()) Log.i("Dalvavel - Create Thread","AdView created");

    }

    /**
     * Callback used for the interstitial ads (AdMob)
     * @param interstitial the interstitial to be shown inside the app when the
     *                     conditions are met
     */
    public void onInterstitialCreated(InterstitialAd interstitial) {

        if(config.isLoggingEnabled()) Log.i("Dalvavel - Create Thread","AdView created");

    }

    /**
     * Callback used for the splash screen ads (Dalvavel)
     * @param splashAd the splash screen to be shown inside the app when the
     *                     conditions are met
     */
    public void onSplashCreated(SplashAd splashAd) {

        if(config.isLoggingEnabled()) Log.i("Dalvavel - Create Thread","Dalvavel splash screen created");

    }

    /**
     * Base version logs always, even when logging is disabled, and schedules nothing itself.
     */
    public void onParseError() {
        Log.e("Dalvavel - Create Thread","Parse Error! Scheduling re-download after 30 seconds.");
    }

    /**
     * Base version only logs; run() calls it when the app is not in the foreground.
     */
    public void scheduleRedownload() {

        if(config.isLoggingEnabled()) Log.i("Dalvavel - Create Thread","App in background. Scheduling re-download after 30 seconds.");

    }

    @Override
    public void run() {

        /* Check if the application is still active. */
        boolean foreground = isAppInForeground();
        if(foreground) {

            // Replaced on every run; the posted runnables below read this field later, on the main
            // thread.
            details = new AdContent(context, config);

            if(details.valid) {

                onDetailsReady(details);

                /* Create the view matching the received ad type. */

                if (details.getType() == AdContent.TYPE_DALVAVEL) {

                    if(config.isLoggingEnabled()) Log.i("Dalvavel - Create Thread","Ad type: DalvavelAd");

                    /* Create a Dalvavel Ad view */
                    adView = new ImageAdView(context,
                            details.getImageUrl(),
                            details.getClickUrl(),
                            details.getWidth(),
                            details.getHeight(),
                            details.getDisplayMode(),
                            details.getCampaignId());

                    onViewCreated(adView);

                }
                /* If Dalvavel Splash Screen Ad */
                else if (details.getType() == AdContent.TYPE_SPLASH_SCREEN) {

                    if(config.isLoggingEnabled()) Log.i("Dalvavel - Create Thread","Ad type: Dalvavel Splash Screen Ad");

                    // A failed splash load produces no callback, because onFailed is left empty.
                    new android.os.Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {

                            SplashListener listener = new SplashListener() {

                                @Override
                                public void onFailed(SplashAd splashAd, AdError adError) { }

                                @Override
                                public void onLoaded(SplashAd splashAd) { onSplashCreated(splashAd); }

                            };

                            // This reduces to SHOW_INSIDE_APP_BROWSER, or SHOW_DEFAULT with
                            // display mode 3. showMode must be non-null.
                            if ((!showMode.equals(ShowMode.SHOW_DEFAULT) && showMode.equals(ShowMode.SHOW_INSIDE_APP_BROWSER)) ||
                                    (showMode.equals(ShowMode.SHOW_DEFAULT) && details.getDisplayMode() == 3)) {

                                new AdBrowserView(context, details, listener, config.isLoggingEnabled()).loadContent();


                            } else {
                                new SplashAd(context, details, listener, config.isLoggingEnabled()).loadContent();
                            }
                        }
                    });


                }
                /* If AdMob Ad */
                else if (details.getType() == AdContent.TYPE_ADMOB) {

                    if(config.isLoggingEnabled()) Log.i("Dalvavel - Create Thread","Ad type: AdMob");

                    new android.os.Handler(Looper.getMainLooper()).post(
                            new Runnable() {
                                public void run() {

                                    // The context must be an Activity, or this cast throws on the
                                    // main thread. adView is written here asynchronously, after
                                    // run() has returned.
                                    adView = new AdView(((Activity) context));
                                    ((AdView) adView).setAdSize(config.getBannerSize().toAdSize());
                                    ((AdView) adView).setAdUnitId(details.getAdUnitId());

                                    onViewCreated(adView);

                                }
                            });

                }
                else if (details.getType() == AdContent.TYPE_ADMOB_INTERSTITIAL) {

                    if(config.isLoggingEnabled()) Log.i("Dalvavel - Create Thread","Ad type: AdMob Interstitial");

                    new android.os.Handler(Looper.getMainLooper()).post(
                            new Runnable() {
                                public void run() {

                                    /* Create an interstitial. */
                                    InterstitialAd interstitial = new InterstitialAd(context);
                                    interstitial.setAdUnitId(details.getAdUnitId());

                                    /* Build the request and load the interstitial. */
                                    AdRequest.Builder builder = new AdRequest.Builder();
                                    if (config.getTestDeviceId() != null) {
                                        builder.addTestDevice(config.getTestDeviceId());
                                    }
                                    interstitial.loadAd(builder.build());
                                    // loadAd only starts the request, so the interstitial handed
                                    // over here may not be loaded yet.
                                    onInterstitialCreated(interstitial);

                                }
                            });

                }

            }
            else {
                // Also reached when the content is invalid, so no view or callback follows except
                // this hook.
                onParseError();
            }

        }
        else{
            // No ad content is requested while in the background.
            scheduleRedownload();
        }
    }

    /* Helper function for interrupting the loading process if the app went in background */
    private boolean isAppInForeground() {

        // Get the Activity Manager
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

        // The Android docs say this may return null; that case counts as background.
        List<ActivityManager.RunningAppProcessInfo> processInfos = manager.getRunningAppProcesses();

        if(processInfos != null) {
            String packageName = context.getPackageName();
            for (ActivityManager.RunningAppProcessInfo processInfo : processInfos) {
                // Only a process whose name equals the package name counts. The default main
                // process does, but a secondary process named "package:suffix" never does.
                if (processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND && processInfo.processName.equals(packageName)){
                    return true;
                }
            }
        }

        return false;

    }

}
