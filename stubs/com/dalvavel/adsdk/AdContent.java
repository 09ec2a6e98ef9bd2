// Stand-in for the ad SDK's server answer to an ad request: the ad server can't be had, so it answers with one plain local ad.
package com.dalvavel.adsdk;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class AdContent {

    public static final int TYPE_RETRY = 0;
    public static final int TYPE_DALVAVEL = 1;
    public static final int TYPE_SPLASH_SCREEN = 2;
    public static final int TYPE_ADMOB = 3;
    public static final int TYPE_ADMOB_INTERSTITIAL = 4;

    public boolean valid;
    public boolean serverAnswerIncorrect;
    private final AdOptions options;
    private final int type;

    /**
     * Builds one plain ad from the options: a blank splash page with a close button when no banner
     * size is asked for, otherwise an image banner of that size. Not valid while offline.
     */
    public AdContent(Context context, AdOptions options) {
        this.options = options;
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        valid = info != null && info.isConnected();
        type = options.getBannerSize().width == 0 ? TYPE_SPLASH_SCREEN : TYPE_DALVAVEL;
    }

    public int getType() {
        return type;
    }

    public String getAdId() {
        return null;
    }

    public String getUrl() {
        return "about:blank";
    }

    public String getHitUrl() {
        return null;
    }

    public String getAdUnitId() {
        return null;
    }

    public boolean isDebug() {
        return options.isLoggingEnabled();
    }

    public boolean hasCloseButton() {
        return true;
    }

    /**
     * @return -1: the ad stays until it is closed.
     */
    public int getDuration() {
        return -1;
    }

    public String getImageUrl() {
        return null;
    }

    public String getClickUrl() {
        return null;
    }

    public int getWidth() {
        return options.getBannerSize().width;
    }

    public int getHeight() {
        return options.getBannerSize().height;
    }

    public int getDisplayMode() {
        return 0;
    }

    public String getCampaignId() {
        return null;
    }
}
