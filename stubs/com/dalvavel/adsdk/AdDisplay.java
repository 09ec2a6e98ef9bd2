// Stand-in for the ad SDK's banner view: it runs the SDK's own AdLoaderThread once and shows the ad view that makes.
package com.dalvavel.adsdk;

import android.app.Activity;
import android.view.View;
import android.widget.RelativeLayout;

import com.dalvavel.adsdk.loader.AdLoaderThread;

public class AdDisplay extends RelativeLayout {

    public AdDisplay(Activity activity, String placementId, AdSize2 size) {
        super(activity);
        new Thread(new AdLoaderThread(activity, new AdOptions(placementId, size, false, false, false, false), ShowMode.SHOW_DEFAULT) {
            @Override
            public void onViewCreated(final View view) {
                super.onViewCreated(view);
                post(new Runnable() {
                    @Override
                    public void run() {
                        addView(view);
                    }
                });
            }
        }).start();
    }

    /**
     * Called alike when the banner pauses and resumes; the stand-in banner has nothing to hold.
     */
    public void d() {
    }
}
