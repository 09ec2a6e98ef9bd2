package com.rennenia.applib.activity;

import android.content.DialogInterface;

/**
 * Dialog button handler that only dismisses the dialog, whichever button was pressed.
 */
class SamsungBaseBillingActivity$1 implements DialogInterface.OnClickListener {

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
