/*
 * Groups the background, icon and title views of a side-menu header.
 */
package com.rennenia.applib.sidemenu;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class ApplibSideMenuHeaderViewHolder {

    public View background;
    public ImageView icon;
    public TextView title;
}
