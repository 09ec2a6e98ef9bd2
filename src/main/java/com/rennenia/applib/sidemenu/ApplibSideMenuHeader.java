/*
 * Header data for the side menu. Only the Builder, from this package's outside, can create it,
 * because the constructor is package-private. The Builder resolves an icon and a title from
 * resource ids, and the colours and title size keep their field defaults. Every field has a getter
 * and no setter.
 */
package com.rennenia.applib.sidemenu;

import android.content.Context;
import android.graphics.drawable.Drawable;

public class ApplibSideMenuHeader {

    private Drawable icon;
    private CharSequence title;
    private int backgroundColor = 0xFF3F51B5;
    private int titleColor = 0xFFFFFFFF;
    /**
     * Size in pixels; -1 keeps the layout's size.
     */
    private float titleSize = -1;

    ApplibSideMenuHeader(Drawable icon, CharSequence title) {
        this.icon = icon;
        this.title = title;
    }

    public Drawable getIcon() {
        return icon;
    }

    public CharSequence getTitle() {
        return title;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public int getTitleColor() {
        return titleColor;
    }

    public float getTitleSize() {
        return titleSize;
    }

    /**
     * Turns resource ids into the drawable and string at construction, so an unknown id fails here
     * and not later in build().
     */
    public static class Builder {

        private Drawable icon;
        private CharSequence title;

        public Builder(Context context, int icon, int title) {
            this.icon = context.getResources().getDrawable(icon);
            this.title = context.getResources().getString(title);
        }

        /**
         * Each build() call makes a new header from the same resolved icon and title.
         */
        public ApplibSideMenuHeader build() {
            return new ApplibSideMenuHeader(icon, title);
        }
    }
}
