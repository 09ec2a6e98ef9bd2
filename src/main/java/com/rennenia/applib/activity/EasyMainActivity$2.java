package com.rennenia.applib.activity;

import android.view.View;

/**
 * Click handler for the second button id. It calls getGameHelper on the bound activity.
 */
class EasyMainActivity$2 implements View.OnClickListener {
    final EasyMainActivity activity;

    EasyMainActivity$2(EasyMainActivity activity) {
            this.activity = activity;
    }

    public void onClick(View v) {
            this.activity.getGameHelper();
    }
}
