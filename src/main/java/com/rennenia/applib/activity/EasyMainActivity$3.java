package com.rennenia.applib.activity;

import android.view.View;

/**
 * Click handler for the third button id. It calls setupBannerAd on the bound activity.
 */
class EasyMainActivity$3 implements View.OnClickListener {
    final EasyMainActivity activity;

    EasyMainActivity$3(EasyMainActivity activity) {
            this.activity = activity;
    }

    public void onClick(View v) {
            this.activity.setupBannerAd();
    }
}
