/*
 * Shows a full-screen transparent dialog listing recommended apps, which a background loader fills
 * and which reports to analytics and a local action log. show resets the static cache and starts
 * AsyncAppsLoader. The loader reads config, preferences and the A4U database off the main thread
 * and posts each entry through handler to the shared static AsyncAppsAdapter. onPostExecute then
 * reports the displayed entries, attaches the adapter to the list and only then lets the dialog be
 * cancelled. Click listeners and key hooks set exited so onStop can tell a deliberate exit from
 * leaving by the home button.
 */
package com.rennenia.applib.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.rennenia.applib.R;
import com.rennenia.applib.a4u.A4UDatabase;
import com.rennenia.applib.a4u.A4UInstallVerifier;
import com.rennenia.applib.a4u.App4You;
import com.rennenia.applib.a4u.AppDescription;
import com.rennenia.applib.logic.AppLibConfig;
import com.rennenia.applib.logic.AppLibTracker;
import com.rennenia.applib.logic.AppsForYouConfig;
import com.rennenia.applib.logic.Settings;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class A4UDialog extends Dialog {

	/**
	 * Category and action names passed to tracker.sendEvent; the nested classes repeat the same
	 * strings as literals.
	 */
	private final String sourceName = "Apps4You";
	private final String clickOtherEvent = "click_other";
	private final String clickOfflineEvent = "click_app_offline";
	private final String clickOnlineEvent = "click_app_online";
	private final String displayEvent = "display";

	private SharedPreferences prefs;
	Handler handler;
	Activity ownerActivity;

	/**
	 * Static state shared by every dialog instance and the loader. useSavedList records whether
	 * ids came from the saved preference list, and config doubles as the already-loaded marker
	 * that doInBackground checks.
	 */
	static boolean useSavedList = false;
	static AppLibConfig config;

	static AsyncAppsAdapter adapter;

	AppLibTracker tracker;
	/**
	 * Store type that the loader reads from the config; OtherAppsClick uses it to choose which
	 * store link to open.
	 */
	static byte storeType;

	/**
	 * Bit tested against the stored Feat mask in isFeatureEnabled.
	 */
	private int featureFlag = 1;

	/**
	 * -5 marks the method as not yet read from preferences; getMethod replaces it on the first
	 * call.
	 */
	private int appsForYouMethod = -5;

	/**
	 * Set by each deliberate way out (close, back, power, item or other-apps click) so that onStop
	 * does not also log a home-button exit.
	 */
	boolean exited;

	public A4UDialog(Activity activity) {
		super(activity, android.R.style.Theme_NoTitleBar_Fullscreen);

		ownerActivity = activity;
		Window window = getWindow();
		window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		// Not-touch-modal lets touches outside the dialog reach the windows behind it, and
		// clearing the dim flag keeps the owner activity fully visible.
		window.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
		window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.a4u_dialog);

		// The dialog stays non-cancelable until onPostExecute has attached the list adapter.
		setCancelable(false);

		// Created on the constructing thread, normally the main thread, so runnables posted by the
		// loader change the adapter there.
		handler = new Handler();

		findViewById(R.id.a4u_close).setOnClickListener(new CloseClick(this));

		findViewById(R.id.a4u_other_apps).setOnClickListener(new OtherAppsClick(this));
	}

	/**
	 * Dropping both statics makes the next doInBackground build a fresh adapter and reload the
	 * config, because it does its work only when config is null.
	 */
	public static void clearCache(){
		adapter = null;
		config = null;
	}

	@Override
	public void show() {
		// The cache is cleared on every show, so each display reloads the list instead of reusing
		// an earlier adapter.
		super.show();
		clearCache();
		new AsyncAppsLoader(this).execute();

		// tracker stays null when analytics are off; the event code checks it before sending.
		if (Settings.isAnalyticsEnabled(getContext(), true)) {
			tracker = AppLibTracker.getInstance(getContext());
		}
	}

	public void onDialogClosed(){

	}

	@Override
	protected void onStop() {
		// Reaching stop without exited set means the dialog was left some other way, which is
		// logged as the home button.
		if(!exited && tracker != null){
			tracker.sendEvent(sourceName, clickOtherEvent, "button home", 1);
		}
		super.onStop();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_POWER){
			if (tracker != null) {
				tracker.sendEvent(sourceName, clickOtherEvent, "button power", 1);
			}
			// Marks the exit so the onStop that follows does not log it again as the home button.
			exited = true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onBackPressed() {
		if(tracker != null){
			exited = true;
			tracker.sendEvent(sourceName, clickOtherEvent, "button back", 1);
		}
		super.onBackPressed();
	}

	/**
	 * Loads preferences lazily and caches them for later calls.
	 */
	final SharedPreferences getPrefs(){
		if(prefs == null){
			prefs = Settings.getPreferences(getContext());
		}
		return prefs;
	}

	/**
	 * True when the Feat mask has the featureFlag bit set. With no stored value, the default 14
	 * (binary 1110) & 1 gives 0, so the feature is off.
	 */
	final boolean isFeatureEnabled(){
		return (getPrefs().getInt("Feat", 14) & featureFlag) == featureFlag;
	}

	/**
	 * Reads APPSFORYOUMETHOD once; a missing value gives -1, which makes reportEvent skip
	 * reporting.
	 */
	final int getMethod(){
		if(appsForYouMethod == -5){
			appsForYouMethod = getPrefs().getInt("APPSFORYOUMETHOD", -1);
		}
		return appsForYouMethod;
	}

	/**
	 * Reports only when the feature bit is on and the stored method is 0 or more. The method sent
	 * is dfltMethod when ids came from the saved list and 11 otherwise. For example, a database
	 * fallback with dfltMethod 3 records 11 in both the tracker and the local action report.
	 */
	final void reportEvent(int dfltMethod, String action, String label){
		if(isFeatureEnabled() && getMethod() >= 0){
			if (tracker != null){
				tracker.sendRecommendationEvent(useSavedList ? dfltMethod : 11, action, label, 1);
			}
			A4UDatabase.insertActionReport(getContext(), !useSavedList ? 11 : dfltMethod, action, label);
		}
	}

	/**
	 * Carries one list entry from the loader thread to the handler's thread, either a database
	 * App4You or the four default fields, so that the adapter is only changed there.
	 */
	static class AddAppRunnable implements Runnable {
		final A4UDialog dialog;

		App4You app;
		String title;
		String description;
		String url;
		int iconResId;
		AsyncAppsAdapter adapter;

		public AddAppRunnable(A4UDialog dialog, App4You app, AsyncAppsAdapter adapter){
			this.dialog = dialog;
			this.app = app;
			this.adapter = adapter;
		}

		public AddAppRunnable(A4UDialog dialog, String title, String description, String url, int iconResId, AsyncAppsAdapter adapter) {
			this.dialog = dialog;
			this.title = title;
			this.description = description;
			this.url = url;
			this.iconResId = iconResId;
			this.adapter = adapter;
		}

		@Override
		public void run() {
			// The adapter is captured when the runnable is posted; a null adapter makes the run do
			// nothing.
			if(adapter != null){
				if(app != null){
					adapter.addApp(app); 
				} else {
					adapter.addAppDetails(title, description, url, iconResId);
				}
			}
		} 
	}

	/**
	 * List adapter over a LinkedList filled only by addApp and addAppDetails, each of which
	 * notifies the ListView.
	 */
	static class AsyncAppsAdapter extends BaseAdapter {
		final A4UDialog dialog;

		LinkedList<App4You> apps = new LinkedList<App4You>();

		public AsyncAppsAdapter(A4UDialog dialog) {
			this.dialog = dialog;
		}

		@Override
		public int getCount() {
			return apps != null ? apps.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return getApp(position);
		}

		public App4You getApp(int position){
			return apps != null ? apps.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			// Item ids are simply the positions.
			return apps != null ? position : -1;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			ViewHolder holder;
			// Inflates a row and builds its holder only when no recycled view is offered; recycled
			// views bring their holder back through the tag set below.
			if(view == null){
				view = dialog.getLayoutInflater().inflate(R.layout.a4u_list_item, parent, false);
				holder = new ViewHolder(dialog);
				holder.title = (TextView) view.findViewById(R.id.a4u_item_title);
				holder.description = (TextView) view.findViewById(R.id.a4u_item_description);
				holder.icon = (ImageView) view.findViewById(R.id.a4u_item_icon);
			} else {
				holder = (ViewHolder) view.getTag();
			}

			App4You app = getApp(position);

			// Prefers a loaded bitmap and falls back to the entry's resource id.
			if(app.icon != null){
				holder.icon.setImageBitmap(app.icon);
			} else {
				holder.icon.setImageResource(app.resourceId);
			}

			holder.title.setText(app.name);
			holder.description.setText(app.description);
			view.setTag(holder);

			// A new listener is bound on each call because a recycled row may now show a different
			// app.
			view.setOnClickListener(new ItemClick(dialog, app));

			return view;
		}

		public void addApp(App4You app){
			apps.add(app);
			notifyDataSetChanged();
		}

		public void addAppDetails(String title, String description, String url, int iconResId) {
			apps.add(new App4You(title, description, url, iconResId));
			notifyDataSetChanged();
		}
	}

	/**
	 * Builds the list in the background and hands entries to the main thread. The whole body is
	 * skipped when config is already set, so it runs once per cache clear.
	 */
	static class AsyncAppsLoader extends AsyncTask<Void, Void, Void> {
		final A4UDialog dialog;

		private int currentAppId;

		private int iconIds[];
		private String titles[];
		private String descriptions[];
		private String urls[];

		String localeCode;

		public AsyncAppsLoader(A4UDialog dialog) {
			this.dialog = dialog;
		}

		@Override
		protected Void doInBackground(Void... params) {

			// Created before the config check, so onPostExecute always has an adapter to attach.
			if (A4UDialog.adapter == null) {
				A4UDialog.adapter = new AsyncAppsAdapter(dialog);
			}

			if (A4UDialog.config == null) {
				A4UDialog.config = AppLibConfig.getInstance(dialog.getContext());

				currentAppId = AppDescription.getCurrentAppId(dialog.getContext());

				AppsForYouConfig appsForYouConfig = A4UDialog.config.getAppsForYouConfig();
				A4UDialog.storeType = A4UDialog.config.getAppType();

				iconIds = appsForYouConfig.getIconIds();
				titles = appsForYouConfig.getNames();
				descriptions = appsForYouConfig.getDescriptions();
				urls = appsForYouConfig.getLinks();

				// First two characters of the locale, upper-cased, and passed to the database
				// lookups; for example, en_GB gives EN.
				localeCode = dialog.getContext().getResources().getConfiguration().locale.toString().substring(0, 2).toUpperCase();

				int ids[] = null;
				// With the feature on, the saved list is tried first; strings of two characters or
				// fewer are treated as empty and skipped.
				if(dialog.isFeatureEnabled()){
					A4UDialog.useSavedList = true;
					String appsForYouList = dialog.getPrefs().getString("APPSFORYOULIST", "");
					if(appsForYouList.length() > 2){
						ids = AppDescription.parseHexList(appsForYouList, currentAppId);
					}
				}

				boolean hasImages = false;

				// With no usable saved ids, this falls back to database ids for this app and
				// locale and clears useSavedList, so reports use method 11.
				if(ids == null || ids.length == 0){
					A4UDialog.useSavedList = false;
					ids = A4UDatabase.loadAppIds(dialog.getContext(), currentAppId, localeCode);
				}
				// Image availability is checked on the unfiltered ids. filterInstalled then
				// removes apps already on the device and returns null when none remain.
				if (ids != null) {
					hasImages = A4UDatabase.hasAllImages(dialog.getContext(), ids);
					ids = filterInstalled(ids);
				}
				// Without images or without remaining ids, every default entry from the config is
				// shown instead.
				if (!hasImages || ids == null || ids.length <= 0) {
					if(titles != null && descriptions != null && urls != null && iconIds != null ){
						for (int i = 0; i < titles.length; i++) {
							dialog.handler.post(new AddAppRunnable(dialog, titles[i], descriptions[i], urls[i], iconIds[i], A4UDialog.adapter));
						}
					}
				} else {
					// With two or more ids, only the first two are loaded and shown. For example,
					// ids [7, 9, 12] with 9 installed filter to [7, 12], and both are shown.
					if(ids.length > 1){
						App4You app1 = A4UDatabase.loadApp(dialog.getContext(), ids[0], A4UDialog.storeType, localeCode);
						App4You app2 = A4UDatabase.loadApp(dialog.getContext(), ids[1], A4UDialog.storeType, localeCode);
						dialog.handler.post(new AddAppRunnable(dialog, app1, A4UDialog.adapter));
						dialog.handler.post(new AddAppRunnable(dialog, app2, A4UDialog.adapter));
					} else if(ids.length == 1 && titles != null && descriptions != null && urls != null && iconIds != null){
						if (titles.length > 0) {
							App4You app = A4UDatabase.loadApp(dialog.getContext(), ids[0], A4UDialog.storeType, localeCode);
							dialog.handler.post(new AddAppRunnable(dialog, app, A4UDialog.adapter));
							dialog.handler.post(new AddAppRunnable(dialog, titles[0], descriptions[0], urls[0], iconIds[0], A4UDialog.adapter));
						}
					}
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {

			// Runnables posted during doInBackground are queued on the main looper ahead of this
			// callback, so the list iterated here holds the entries just loaded. Entries whose
			// isDefault is set are not reported.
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
			// Only now can back close the dialog, after the list is attached.
			dialog.setCancelable(true);
		}

		/**
		 * Maps ids to package names, drops those found among installed applications and maps the
		 * rest back to ids by package. Returns null when the lookup is empty or everything is
		 * installed, and returns the unfiltered input if listing applications throws.
		 */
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
					// Stops scanning installed apps as soon as every candidate has been matched.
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

	static class CloseClick implements View.OnClickListener {
		final A4UDialog dialog;

		 CloseClick(A4UDialog dialog) {
			this.dialog = dialog;
		}

		@Override
		public void onClick(View v) {
			// exited is set before dismiss so the resulting onStop does not log a home-button
			// exit; clearing the cache discards the adapter for the next show.
			dialog.exited = true;
			dialog.dismiss();
			dialog.onDialogClosed();
			A4UDialog.clearCache();
		}
	}

	static class ItemClick implements View.OnClickListener {
		final A4UDialog dialog;

		private App4You app;

		public ItemClick(A4UDialog dialog, App4You app) {
			this.dialog = dialog;
			this.app = app;
		}

		@Override
		public void onClick(View view) {
			// Set first so that leaving for the store view does not count as a home-button exit in
			// onStop.
			dialog.exited = true;
			// Online, this reports the click, opens the app's url and calls
			// A4UInstallVerifier.reportInstall with METHOD_A4U. Offline, it only reports and shows
			// the no-connection message. Reports are sent only when tracker exists.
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

	static class OtherAppsClick implements View.OnClickListener {
		final A4UDialog dialog;

		 OtherAppsClick(A4UDialog dialog) {
			this.dialog = dialog;
		}

		@Override
		public void onClick(View v) {
			// exited is set only when online; offline, the dialog stays open and shows the
			// no-connection message.
			if (Settings.isOnline(dialog.getContext())){
				dialog.exited = true;
				if (dialog.tracker != null) {
					dialog.tracker.sendEvent("Apps4You", "click_other", "OtherApps", 1);
				}
				// storeType from the loaded config picks the store; only this branch adds the
				// new-task and clear-top flags to its intent.
				if (A4UDialog.storeType == AppLibConfig.SAMSUNG_APP){
					Intent intent = new Intent();
					intent.setData(Uri.parse("samsungapps://SellerDetail/SELLER_ID"));
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
					dialog.getContext().startActivity(intent);
				} else {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse("market://search?q=pub:Sample+Apps+Ltd."));
					dialog.getContext().startActivity(intent);
				}
			} else {
				Settings.showNoConnectionMessage(dialog.ownerActivity);
			}
		}
	}

	/**
	 * Caches a row's views in its tag so getView skips findViewById on recycled rows.
	 */
	static class ViewHolder {
		final A4UDialog dialog;

		TextView title;
		TextView description;
		ImageView icon;

		 ViewHolder(A4UDialog dialog) {
			this.dialog = dialog;
		}
	}
}
