package com.rennenia.applib.activity;

import android.view.View;

/**
 * Close button that dismisses this dialog without ending the app.
 */
class AlertActivity$5 implements View.OnClickListener {
	final AlertActivity activity;

	AlertActivity$5(AlertActivity alertActivity) {
		super();
		this.activity = alertActivity;
	}

	@Override
	public void onClick(View view) {
		// Cleared before finish() so closing here never takes the whole app down.
		activity.finishAppOnClose = false;
		activity.finish();
	}
}
