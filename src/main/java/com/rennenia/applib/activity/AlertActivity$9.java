package com.rennenia.applib.activity;

import android.content.Intent;
import android.view.View;

import com.rennenia.applib.logic.Settings;

/**
 * Rate button that hands over to a new AlertActivity of TYPE 9 rather than opening a link.
 */
class AlertActivity$9 implements View.OnClickListener {
	final AlertActivity activity;

	AlertActivity$9(AlertActivity alertActivity) {
		super();
		this.activity = alertActivity;
	}

	@Override
	public void onClick(View view) {
		if (Settings.isOnline(activity)) {
			Settings.setRateStatus(activity, 1);
			activity.sendBroadcast(new Intent("RATE_US_CLICKED"));
			// Only this dialog is replaced, so it must not end the app when it finishes.
			activity.finishAppOnClose = false;
			// isForCloseApp is passed on so the follow-up dialog keeps the same exit behaviour.
			activity.startActivity(new Intent(activity, AlertActivity.class).putExtra("TYPE", (byte) 9)
					.putExtra(AlertActivity.EXTRA_IS_FOR_CLOSE_APP, activity.isForCloseApp));
			activity.finish();
		} else {
			Settings.showNoConnectionMessage(activity);
		}
	}
}
