package com.rennenia.applib.dialog;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.rennenia.applib.a4u.A4UInstallVerifier;
import com.rennenia.applib.a4u.App4You;
import com.rennenia.applib.logic.Settings;

class A4UDialog$ItemClick implements View.OnClickListener {
	final A4UDialog dialog;

	private App4You app;

	public A4UDialog$ItemClick(A4UDialog dialog, App4You app) {
		this.dialog = dialog;
		this.app = app;
	}

	@Override
	public void onClick(View view) {
		dialog.exited = true;
		if (Settings.isOnline(dialog.getContext())){
			if (dialog.tracker != null) {
				dialog.reportEvent(dialog.getMethod(), "CLICK_WHEN_ONLINE", "" + app.getAppId());
				dialog.tracker.sendEvent("Apps4You", "click_app_online", "" + app.getAppId(), 1);
			}
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(app.url));
			dialog.getContext().startActivity(intent);
			A4UInstallVerifier.reportInstall(dialog.getContext(), app.getAppId(), "METHOD_A4U");
		} else {
			if (dialog.tracker != null) {
				dialog.reportEvent(dialog.getMethod(), "CLICK_WHEN_OFFLINE", "" + app.getAppId());
				dialog.tracker.sendEvent("Apps4You", "click_app_offline", "" + app.getAppId(), 1);
			}
			Settings.showNoConnectionMessage(dialog.ownerActivity);
		}
	}
}
