package com.rennenia.applib.dialog;

import com.rennenia.applib.a4u.App4You;

class A4UDialog$AddAppRunnable implements Runnable {
	final A4UDialog dialog;

	App4You app;
	String title;
	String description;
	String url;
	int appId;
	A4UDialog$AsyncAppsAdapter adapter;

	public A4UDialog$AddAppRunnable(A4UDialog dialog, App4You app, A4UDialog$AsyncAppsAdapter adapter){
		this.dialog = dialog;
		this.app = app;
		this.adapter = adapter;
	}

	public A4UDialog$AddAppRunnable(A4UDialog dialog, String title, String description, String url, int appId, A4UDialog$AsyncAppsAdapter adapter) {
		this.dialog = dialog;
		this.title = title;
		this.description = description;
		this.url = url;
		this.appId = appId;
		this.adapter = adapter;
	}

	@Override
	public void run() {
		if(adapter != null){
			if(app != null){
				adapter.addApp(app); 
			} else {
				adapter.addAppDetails(title, description, url, appId);
			}
		}
	} 
}
