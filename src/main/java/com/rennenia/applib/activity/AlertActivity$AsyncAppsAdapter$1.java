package com.rennenia.applib.activity;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.rennenia.applib.a4u.A4UInstallVerifier;
import com.rennenia.applib.logic.Settings;

/**
 * Click handler for rows whose icon is a loaded bitmap. The row index is fixed when the row is
 * bound.
 */
class AlertActivity$AsyncAppsAdapter$1 implements View.OnClickListener {
	final AlertActivity$AsyncAppsAdapter adapter;
	final int position;

	AlertActivity$AsyncAppsAdapter$1(AlertActivity$AsyncAppsAdapter asyncAppsAdapter, int position) {
		super();
		this.adapter = asyncAppsAdapter;
		this.position = position;
	}

	@Override
	public void onClick(View view) {
		// Opening the store link and reporting the install happen only when online. Offline clicks
		// are logged and show a message instead.
		if (Settings.isOnline(adapter.activity)) {
			if (adapter.activity.tracker != null) {
				adapter.activity.logEvent(adapter.activity.getEventCategory(), "CLICK_WHEN_ONLINE", "" + adapter.apps.get(this.position).getAppId());
				adapter.activity.tracker.sendEvent("Apps4You", "click_app_online", "" + adapter.apps.get(position).getAppId(), 1L);
			}
			// Marked before the store intent starts.
			adapter.activity.openedStoreLink = true;
			Intent intent = new Intent("android.intent.action.VIEW");
			intent.setData(Uri.parse(adapter.apps.get(position).url));
			adapter.activity.startActivity(intent);
			A4UInstallVerifier.reportInstall(adapter.activity, adapter.apps.get(position).getAppId(), "METHOD_A4U");
		} else {
			if (adapter.activity.tracker != null) {
				adapter.activity.logEvent(adapter.activity.getEventCategory(), "CLICK_WHEN_OFFLINE", "" + adapter.apps.get(position).getAppId());
				adapter.activity.tracker.sendEvent("Apps4You", "click_app_offline", "" + adapter.apps.get(position).getAppId(), 1L);
			}
			Settings.showNoConnectionMessage(adapter.activity);
		}
	}
}
