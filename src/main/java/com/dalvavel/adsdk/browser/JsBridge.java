/*
 * Receives the style.display value that the splash's touch poll reads from the ad element. When
 * the value is "none" it dismisses the SplashAd on the main looper, because JavaScript interface
 * calls arrive on a WebView background thread.
 */
package com.dalvavel.adsdk.browser;

import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;

/**
 * Create connection between SDK and JavaScript code
 */

class JsBridge {

    final SplashAd splashAd;

    JsBridge(SplashAd splashAd) {
        this.splashAd = splashAd;
    }

    @JavascriptInterface
    public void get(String display) {
        // Any value other than "none", including an empty style string, leaves the splash open.
        if (display.equals("none")) {
            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(new Runnable() {

                @Override
                public void run() {
                    splashAd.dismiss();
                }
            });
        }
    }
}
