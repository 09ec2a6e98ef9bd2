package com.rennenia.applib.fa4u;

import android.graphics.Bitmap;

/**
 * Bean class for "Front Apps For You" component.<br />
 *<p>
 * Holds information about promoted application package name, link and icon to be displayed.
 */
public class FrontApp4You {

    /**
     * Compared against installed package names to skip promoted apps already on the device.
     */
    private String packageName;
    private String title;
    private Bitmap icon;

    /**
     * Constructor of the application bean.
     * @param packageName - application package name.
     * @param title - promoted application link.
     * @param icon - promoted application icon.
     */
    public FrontApp4You(String packageName, String title, Bitmap icon) {

        this.packageName = packageName;
        // The title field receives the promoted app link passed by callers.
        this.title = title;
        this.icon = icon;
    }

    public String getTitle() {
        return title;
    }

    public Bitmap getIcon() {
        return icon;
    }

    public String getPackageName() {
        return packageName;
    }
}
