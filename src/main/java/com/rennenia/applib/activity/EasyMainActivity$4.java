package com.rennenia.applib.activity;

import android.view.View;

/**
 * Click handler for the fourth button id. It calls onResumeHook on the bound activity.
 */
class EasyMainActivity$4 implements View.OnClickListener {
    final EasyMainActivity activity;

    EasyMainActivity$4(EasyMainActivity activity) {
            this.activity = activity;
    }

    public void onClick(View v) {
            this.activity.onResumeHook();
    }
}
