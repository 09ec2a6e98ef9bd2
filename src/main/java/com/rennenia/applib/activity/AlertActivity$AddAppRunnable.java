package com.rennenia.applib.activity;

import com.rennenia.applib.a4u.App4You;

/**
 * Posted from the loader thread so that the adapter list and notifyDataSetChanged are only touched
 * on the UI thread.
 */
class AlertActivity$AddAppRunnable implements Runnable {
	final AlertActivity activity;
	App4You app;
	AlertActivity$AsyncAppsAdapter adapter;
	String description;
	int iconResId;
	String title;
	String url;

	/**
	 * The app must not be null, or run() takes the details branch with every field unset.
	 */
	public AlertActivity$AddAppRunnable(AlertActivity alertActivity, App4You app4You, AlertActivity$AsyncAppsAdapter asyncAppsAdapter) {
		super();
		this.activity = alertActivity;
		this.app = app4You;
		this.adapter = asyncAppsAdapter;
	}

	public AlertActivity$AddAppRunnable(AlertActivity alertActivity, String title, String description, String url, int iconResId, AlertActivity$AsyncAppsAdapter asyncAppsAdapter) {
		super();
		this.activity = alertActivity;
		this.title = title;
		this.description = description;
		this.url = url;
		this.iconResId = iconResId;
		this.adapter = asyncAppsAdapter;
	}

	@Override
	public void run() {
		// A non-null app means the loaded-app constructor was used.
		if (this.app != null) {
			this.adapter.addApp(this.app);
		} else {
			this.adapter.addAppDetails(this.title, this.description, this.url, this.iconResId);
		}
	}
}
