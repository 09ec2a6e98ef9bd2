// Stand-in for the Chartboost SDK entry point: lifecycle calls do nothing and it never handles back.
package com.chartboost.sdk;

import android.app.Activity;

public class Chartboost {

    public static void startWithAppId(Activity activity, String appId, String appSignature) {
    }

    public static void onCreate(Activity activity) {
    }

    public static void onStart(Activity activity) {
    }

    public static void onResume(Activity activity) {
    }

    public static void onPause(Activity activity) {
    }

    public static void onStop(Activity activity) {
    }

    public static void onDestroy(Activity activity) {
    }

    /**
     * Always false here; the real Chartboost gives true after closing a shown ad.
     */
    public static boolean onBackPressed() {
        return false;
    }
}
