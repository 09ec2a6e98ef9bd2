// Stand-in for the ad SDK's image banner: without the ad server's image it shows a solid placeholder of the ad's size.
package com.dalvavel.adsdk;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;

public class ImageAdView extends View {

    public ImageAdView(Context context, String imageUrl, String clickUrl, int width, int height, int displayMode, String campaignId) {
        super(context);
        setBackgroundColor(Color.rgb(255, 200, 0));
        setLayoutParams(new ViewGroup.LayoutParams(width, height));
    }
}
