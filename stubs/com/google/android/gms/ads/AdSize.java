// Stand-in for the Google Mobile Ads AdSize: a banner size, which the stand-in AdView does not use.
package com.google.android.gms.ads;

public class AdSize {

    public static final AdSize SMART_BANNER = new AdSize(0, 0);

    /**
     * Drops both sizes, which the real AdSize keeps.
     */
    public AdSize(int width, int height) {
    }
}
