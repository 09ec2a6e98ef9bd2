package com.rennenia.applib.dialog;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ListView;

import com.rennenia.applib.R;
import com.rennenia.applib.a4u.A4UDatabase;
import com.rennenia.applib.a4u.App4You;
import com.rennenia.applib.a4u.AppDescription;
import com.rennenia.applib.logic.AppLibConfig;
import com.rennenia.applib.logic.AppsForYouConfig;
import com.rennenia.applib.logic.Settings;

import java.util.ArrayList;
import java.util.List;

class A4UDialog$AsyncAppsLoader extends AsyncTask<Void, Void, Void> {
	final A4UDialog dialog;

	private int appType;

	private int appIds[];
	private String titles[];
	private String descriptions[];
	private String urls[];

	String localeCode;

	public A4UDialog$AsyncAppsLoader(A4UDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	protected Void doInBackground(Void... params) {

		if (A4UDialog.adapter == null) {
			A4UDialog.adapter = new A4UDialog$AsyncAppsAdapter(dialog);
		}

		if (A4UDialog.config == null) {
			A4UDialog.config = AppLibConfig.getInstance(dialog.getContext());

			appType = AppDescription.countApps(dialog.getContext());

			AppsForYouConfig appsForYouConfig = A4UDialog.config.getAppsForYouConfig();
			A4UDialog.storeType = A4UDialog.config.getAppType();

			appIds = appsForYouConfig.getIconIds();
			titles = appsForYouConfig.getNames();
			descriptions = appsForYouConfig.getDescriptions();
			urls = appsForYouConfig.getLinks();

			localeCode = dialog.getContext().getResources().getConfiguration().locale.toString().substring(0, 2).toUpperCase();

			int ids[] = null;
			if(dialog.isFeatureEnabled()){
				A4UDialog.useSavedList = true;
				String appsForYouList = dialog.getPrefs().getString("APPSFORYOULIST", "");
				if(appsForYouList.length() > 2){
					ids = AppDescription.parseHexList(appsForYouList, appType);
				}
			}

			boolean hasImages = false;

			if(ids == null || ids.length == 0){
				A4UDialog.useSavedList = false;
				ids = A4UDatabase.loadAppIds(dialog.getContext(), appType, localeCode);
			}
			if (ids != null) {
				hasImages = A4UDatabase.hasAllImages(dialog.getContext(), ids);
				ids = filterInstalled(ids);
			}
			if (!hasImages || ids == null || ids.length <= 0) {
				if(titles != null && descriptions != null && urls != null && appIds != null ){
					for (int i = 0; i < titles.length; i++) {
						dialog.handler.post(new A4UDialog$AddAppRunnable(dialog, titles[i], descriptions[i], urls[i], appIds[i], A4UDialog.adapter));
					}
				}
			} else {
				if(ids.length > 1){
					App4You app1 = A4UDatabase.loadApp(dialog.getContext(), ids[0], A4UDialog.storeType, localeCode);
					App4You app2 = A4UDatabase.loadApp(dialog.getContext(), ids[1], A4UDialog.storeType, localeCode);
					dialog.handler.post(new A4UDialog$AddAppRunnable(dialog, app1, A4UDialog.adapter));
					dialog.handler.post(new A4UDialog$AddAppRunnable(dialog, app2, A4UDialog.adapter));
				} else if(ids.length == 1 && titles != null && descriptions != null && urls != null && appIds != null){
					if (titles.length > 0) {
						App4You app = A4UDatabase.loadApp(dialog.getContext(), ids[0], A4UDialog.storeType, localeCode);
						dialog.handler.post(new A4UDialog$AddAppRunnable(dialog, app, A4UDialog.adapter));
						dialog.handler.post(new A4UDialog$AddAppRunnable(dialog, titles[0], descriptions[0], urls[0], appIds[0], A4UDialog.adapter));
					}
				}
			}
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {

		if (dialog.tracker != null && A4UDialog.adapter != null) {
			for (App4You app4You : A4UDialog.adapter.apps) {
				if (!app4You.isDefault) {
					dialog.reportEvent(dialog.getMethod(), "DISPLAY", "" + app4You.getAppId());
					dialog.tracker.sendEvent("Apps4You", "display", "" + app4You.getAppId(), 1);
				}
			}
		}

		dialog.findViewById(R.id.a4u_progress).setVisibility(View.GONE);
		super.onPostExecute(result);
		ListView appsList = (ListView) dialog.findViewById(R.id.a4u_list);
		appsList.setAdapter(A4UDialog.adapter);
		dialog.setCancelable(true);
	}

	private int[] filterInstalled(int[] appIds) {
		ArrayList<String> notInstalledPackageNames = A4UDatabase.getPackageNames(dialog.getContext(), appIds);
		if (notInstalledPackageNames.isEmpty()) {
			return null;
		}
		try {
			List<ApplicationInfo> installedPackages = Settings.getInstalledApplications(dialog.getContext(), PackageManager.GET_META_DATA);
			for (ApplicationInfo app : installedPackages) {
				for (int i = 0; i < notInstalledPackageNames.size(); i++) {
					if (notInstalledPackageNames.get(i).equals(app.packageName)) {
						notInstalledPackageNames.remove(i);
					}
				}
				if (notInstalledPackageNames.isEmpty()) {
					// all apps installed
					return null;
				}
			}
			if (notInstalledPackageNames.isEmpty()) {
				return null;
			}
			int[] ret = new int[notInstalledPackageNames.size()];
			for (int i = 0; i < notInstalledPackageNames.size(); i++) {
				ret[i] = A4UDatabase.getAppIdByPackage(dialog.getContext(), notInstalledPackageNames.get(i));
			}
			return ret;
		} catch (Exception e) {
			return appIds;
		}
	} 
}
