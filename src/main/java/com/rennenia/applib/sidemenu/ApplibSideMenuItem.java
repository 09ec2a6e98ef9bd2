/*
 * Describes one side-menu entry: icon, title, text color and whether its separator shows.
 * ApplibSideMenuAdapter reads these through package-private fields. Builder resolves the icon and
 * title from resource ids, and every item it builds gets the default text color.
 */
package com.rennenia.applib.sidemenu;

import android.content.Context;
import android.graphics.drawable.Drawable;

public class ApplibSideMenuItem {

    Drawable icon;
    CharSequence title;
    boolean visible;
    int textColor;

    private ApplibSideMenuItem() {
    }

    ApplibSideMenuItem(Drawable icon, CharSequence title, int textColor, boolean visible) {
        this.icon = icon;
        this.title = title;
        this.visible = visible;
        this.textColor = textColor;
    }

    public static class Builder {

        private Drawable icon;
        private CharSequence title;
        /**
         * An opaque ARGB color; Builder has no setter for it, so every built item uses this value.
         */
        private int textColor = 0xFF212121;
        /**
         * Defaults to false, so the separator stays hidden unless setVisible(true) is called.
         */
        private boolean visible;

        public Builder(Context context, int icon, int title) {
            this.icon = context.getResources().getDrawable(icon);
            this.title = context.getResources().getString(title);
        }

        public Builder setVisible(boolean visible) {
            this.visible = visible;
            return this;
        }

        public ApplibSideMenuItem build() {
            return new ApplibSideMenuItem(icon, title, textColor, visible);
        }
    }
}
