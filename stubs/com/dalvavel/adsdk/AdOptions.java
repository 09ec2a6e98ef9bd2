// Stand-in for the ad SDK's ad request settings.
package com.dalvavel.adsdk;

public class AdOptions {

    private final AdSize2 bannerSize;
    private final boolean testMode;
    private final boolean debug;

    /**
     * The ad key and the close-button and last flags only matter to the ad server, which the
     * stand-in AdContent does not ask.
     */
    public AdOptions(String adKey, AdSize2 bannerSize, boolean showCloseButton, boolean testMode, boolean debug, boolean flag) {
        this.bannerSize = bannerSize;
        this.testMode = testMode;
        this.debug = debug;
    }

    public boolean isTestMode() {
        return testMode;
    }

    public boolean isLoggingEnabled() {
        return debug;
    }

    public AdSize2 getBannerSize() {
        return bannerSize;
    }

    public String getTestDeviceId() {
        return null;
    }
}
