package com.dalvavel.adsdk.browser;

/**
 * Reasons given to SplashListener.onFailed; AdLoaderThread ignores them.
 */
public enum AdError {

    NO_INTERNET_CONNECTION,
    SERVER_ANSWER_IS_INCORRECT,
    RECEIVED_DATA_IS_INCORRECT,
    ERROR_CREATING_VISUAL_AD

}
