package com.rennenia.applib.activity;

import android.view.View;

import com.rennenia.applib.billing.BillingHelper;
import com.rennenia.applib.logic.Settings;

/**
 * Close button that also resets the flag stored under billingTriggerKey.
 */
class AlertActivity$6 implements View.OnClickListener {
	final AlertActivity activity;

	AlertActivity$6(AlertActivity alertActivity) {
		super();
		this.activity = alertActivity;
	}

	@Override
	public void onClick(View view) {
		// The flag is written first, so it is already false when finish() runs.
		Settings.putBoolean(activity, BillingHelper.billingTriggerKey, false);
		activity.finishAppOnClose = false;
		activity.finish();
	}
}
