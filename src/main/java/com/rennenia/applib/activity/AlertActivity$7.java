package com.rennenia.applib.activity;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.rennenia.applib.logic.Settings;

/**
 * Rate button that opens the given url with an ACTION_VIEW intent.
 */
class AlertActivity$7 implements View.OnClickListener {
	final AlertActivity activity;
	final String url;

	AlertActivity$7(AlertActivity alertActivity, String url) {
		super();
		this.activity = alertActivity;
		this.url = url;
	}

	@Override
	public void onClick(View view) {
		// When offline, the rate status is left as is and the dialog stays open.
		if (Settings.isOnline(activity)) {
			Settings.setRateStatus(activity, 1);
			// Listeners for RATE_US_CLICKED are told before the store intent starts.
			activity.sendBroadcast(new Intent("RATE_US_CLICKED"));
			Intent intent = new Intent("android.intent.action.VIEW");
			intent.setData(Uri.parse(this.url));
			activity.startActivity(intent);
			activity.finish();
		} else {
			Settings.showNoConnectionMessage(activity);
		}
	}
}
