package com.rennenia.applib.activity;

import android.view.View;

/**
 * Click handler for the first button id. It calls getAppLink on the bound activity.
 */
class EasyMainActivity$1 implements View.OnClickListener {
    final EasyMainActivity activity;

    EasyMainActivity$1(EasyMainActivity activity) {
            this.activity = activity;
    }

    public void onClick(View v) {
            this.activity.getAppLink();
    }
}
