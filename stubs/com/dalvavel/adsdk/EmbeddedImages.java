// Stand-in for the ad SDK's built-in images: solid placeholder shapes, one colour each.
package com.dalvavel.adsdk;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;

public class EmbeddedImages {

    public static Drawable createCloseButtonDrawable() {
        ShapeDrawable drawable = new ShapeDrawable(new OvalShape());
        drawable.getPaint().setColor(Color.RED);
        return drawable;
    }

    public static Bitmap loadBackBitmap() {
        return solid(Color.BLUE);
    }

    public static Bitmap loadForwardBitmap() {
        return solid(Color.rgb(0, 150, 136));
    }

    public static Bitmap loadRefreshBitmap() {
        return solid(Color.rgb(0, 160, 0));
    }

    public static Bitmap loadBrowserBitmap() {
        return solid(Color.rgb(255, 140, 0));
    }

    private static Bitmap solid(int color) {
        Bitmap bitmap = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }
}
