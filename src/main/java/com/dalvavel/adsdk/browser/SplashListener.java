package com.dalvavel.adsdk.browser;

/**
 * Callbacks reporting the loading result of the splash screen.
 */

public interface SplashListener {


    /**
     * Screen content is loaded and ready to show.
     *
     * @param visualAd The Screen response.
     */
    void onLoaded(SplashAd visualAd);


    /**
     * Screen content could not be loaded. Can't show the advertisement.
     *
     * @param visualAd The {@link SplashAd} which failed to load an advertisement.
     * @param error    The error code indicating the reason for failure.
     */
    void onFailed(SplashAd visualAd, AdError error);

    /**
     * The shown screen was closed.
     *
     * @param visualAd The {@link SplashAd} that was closed.
     */
    default void onClosed(SplashAd visualAd) {
    }
}
