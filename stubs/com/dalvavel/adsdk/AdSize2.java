// Stand-in for the ad SDK's banner size in pixels.
package com.dalvavel.adsdk;

import com.google.android.gms.ads.AdSize;

public class AdSize2 {

    final int width;
    final int height;

    public AdSize2(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public AdSize toAdSize() {
        return new AdSize(width, height);
    }
}
