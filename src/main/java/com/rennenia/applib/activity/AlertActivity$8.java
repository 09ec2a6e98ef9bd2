package com.rennenia.applib.activity;

import android.content.Intent;
import android.view.View;

import com.rennenia.applib.logic.Settings;

/**
 * Decline button: stores rate status 0 and closes the dialog.
 */
class AlertActivity$8 implements View.OnClickListener {
	final AlertActivity activity;

	AlertActivity$8(AlertActivity alertActivity) {
		super();
		this.activity = alertActivity;
	}

	@Override
	public void onClick(View view) {
		Settings.setRateStatus(activity, 0);
		// Only when this dialog was shown on app exit does it ask other screens to finish as well.
		if (activity.isForCloseApp) {
			activity.sendBroadcast(new Intent("com.rennenia.applib.activity.AlertActivity.FINISH_REQUEST"));
		}
		this.activity.finishAppOnClose = activity.isForCloseApp;
		activity.finish();
	}
}
