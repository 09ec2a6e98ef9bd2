package com.rennenia.applib.activity;

import android.content.pm.ApplicationInfo;
import android.os.AsyncTask;
import android.util.Log;

import com.rennenia.applib.a4u.A4UDatabase;
import com.rennenia.applib.a4u.App4You;
import com.rennenia.applib.a4u.AppDescription;
import com.rennenia.applib.logic.Settings;

import java.util.ArrayList;

/**
 * Fills the adapter in the background. Every adapter change is posted to the UI thread.
 */
class AlertActivity$AsyncAppsLoader extends AsyncTask<Void, Integer, Void> {
	final AlertActivity activity;
	AlertActivity$AsyncAppsAdapter adapter;
	int category;
	String languageCode;

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	@Override
	protected Void doInBackground(Void... params) {
		int[] mArrayId = null;
		// prefer the stored apps list, fall back to the local database
		if (this.activity.hasAppsForYouList()) {
			this.activity.usingStoredAppsList = true;
			String string = this.activity.getAppPreferences().getString("APPSFORYOULIST", "");
			// Skips stored values of two characters or fewer before parsing.
			if (string.length() > 2) {
				mArrayId = AppDescription.parseHexList(string, this.category);
			}
		}
		// An empty or missing stored result falls back to the local database, and the flag records
		// which source won.
		if (mArrayId == null || mArrayId.length == 0) {
			this.activity.usingStoredAppsList = false;
			mArrayId = A4UDatabase.loadAppIds(this.activity, this.category, this.languageCode);
		}
		boolean col_ic = false;
		if (mArrayId != null) {
			col_ic = A4UDatabase.hasAllImages(this.activity, mArrayId);
			mArrayId = this.filterInstalled(mArrayId);
		}
		// Database apps are shown only if every id has its images. Otherwise the default apps are
		// listed.
		if (col_ic && mArrayId != null && mArrayId.length > 0) {
			App4You app4You;
			// At most two database apps are shown. A single one is paired with the first default
			// app.
			if (mArrayId.length > 1) {
				app4You = A4UDatabase.loadApp(this.activity, mArrayId[0], this.activity.a4uLoadMode, this.languageCode);
				App4You app4You2 = A4UDatabase.loadApp(this.activity, mArrayId[1], this.activity.a4uLoadMode, this.languageCode);
				this.activity.runOnUiThread(new AlertActivity$AddAppRunnable(this.activity, app4You, this.adapter));
				this.activity.runOnUiThread(new AlertActivity$AddAppRunnable(this.activity, app4You2, this.adapter));
			} else if (mArrayId.length == 1 && this.activity.defaultAppNames != null && this.activity.defaultAppDescriptions != null && this.activity.defaultAppUrls != null && this.activity.defaultAppIcons != null && this.activity.defaultAppNames.length > 0) {
				app4You = A4UDatabase.loadApp(this.activity, mArrayId[0], this.activity.a4uLoadMode, this.languageCode);
				this.activity.runOnUiThread(new AlertActivity$AddAppRunnable(this.activity, app4You, this.adapter));
				this.activity.runOnUiThread(new AlertActivity$AddAppRunnable(this.activity, this.activity.defaultAppNames[0], this.activity.defaultAppDescriptions[0], this.activity.defaultAppUrls[0], this.activity.defaultAppIcons[0], this.adapter));
			}
		} else if (this.activity.defaultAppNames != null && this.activity.defaultAppDescriptions != null && this.activity.defaultAppUrls != null && this.activity.defaultAppIcons != null) {
			int n = 0;
			while (n < this.activity.defaultAppNames.length) {
				this.activity.runOnUiThread(new AlertActivity$AddAppRunnable(this.activity, this.activity.defaultAppNames[n], this.activity.defaultAppDescriptions[n], this.activity.defaultAppUrls[n], this.activity.defaultAppIcons[n], this.adapter));
				++n;
			}
		}
		return null;
	}

	// drops the apps that are already installed on the device
	private int[] filterInstalled(int[] appIds) {
		ArrayList<String> packageNames = A4UDatabase.getPackageNames(this.activity, appIds);
		if (packageNames.isEmpty()) {
			appIds = null;
		} else {
			try {
				for (ApplicationInfo applicationInfo : Settings.getInstalledApplications(this.activity, 128)) {
					for (int i = 0; i < packageNames.size(); ++i) {
						// Matches by substring, so a listed name containing an installed package
						// name counts as installed.
						if (!packageNames.get(i).contains(applicationInfo.packageName)) continue;
						packageNames.remove(i);
					}
				}
				if (packageNames.isEmpty()) {
					appIds = null;
				} else {
					// The ids are rebuilt from the remaining package names, in their order.
					int[] returnArray = new int[packageNames.size()];
					for (int i = 0; i < packageNames.size(); ++i) {
						returnArray[i] = A4UDatabase.getAppIdByPackage(this.activity, packageNames.get(i));
					}
					appIds = returnArray;
				}
			}
			catch (Exception exception) {
				// keep the unfiltered ids
			}
		}
		return appIds;
	}

	@Override
	protected void onPostExecute(Void result) {
		// The UI runnables were posted before doInBackground returned, so they run ahead of this.
		// loadingItem is therefore still last here.
		this.adapter.removeLoadingItem();
		if (this.activity.tracker != null) {
			// Only real entries are logged, never placeholder items.
			for (App4You app4You : this.adapter.apps) {
				if (app4You.isDefault) continue;
				this.activity.logEvent(this.activity.getEventCategory(), "DISPLAY", "" + app4You.getAppId());
				this.activity.tracker.sendEvent("Apps4You", "display", "" + app4You.getAppId(), 1L);
			}
		}
		Log.d("OnBackTest", "onBackPresed - a4u - activity - finish async loading");
		super.onPostExecute(result);
	}

	public AlertActivity$AsyncAppsLoader(AlertActivity alertActivity, AlertActivity$AsyncAppsAdapter asyncAppsAdapter, int category) {
		super();
		this.activity = alertActivity;
		this.adapter = asyncAppsAdapter;
		this.category = category;
		// Takes the first two locale characters, upper-cased. For example, "en_US" gives "EN". A
		// locale string shorter than two characters makes substring throw.
		this.languageCode = alertActivity.getResources().getConfiguration().locale.toString().substring(0, 2).toUpperCase();
	}
}
