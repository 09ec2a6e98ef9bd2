package com.rennenia.applib.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;

import com.rennenia.applib.R;
import com.rennenia.applib.a4u.A4UDatabase;
import com.rennenia.applib.logic.AppLibConfig;
import com.rennenia.applib.logic.AppLibTracker;
import com.rennenia.applib.logic.Settings;

public class A4UDialog extends Dialog {

	private final String sourceName = "Apps4You";
	private final String clickOtherEvent = "click_other";
	private final String clickOfflineEvent = "click_app_offline";
	private final String clickOnlineEvent = "click_app_online";
	private final String displayEvent = "display";

	private SharedPreferences prefs;
	Handler handler;
	Activity ownerActivity;

	static boolean useSavedList = false;
	static AppLibConfig config;

	static A4UDialog$AsyncAppsAdapter adapter;

	AppLibTracker tracker;
	static byte storeType;

	private int featureFlag = 1;

	private int appsForYouMethod = -5;

	boolean exited;

	public A4UDialog(Activity activity) {
		super(activity, android.R.style.Theme_NoTitleBar_Fullscreen);

		ownerActivity = activity;
		Window window = getWindow();
		window.setBackgroundDrawable(new ColorDrawable(0));
		window.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
		window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.a4u_dialog);

		setCancelable(false);

		handler = new Handler();

		findViewById(R.id.a4u_close).setOnClickListener(new A4UDialog$CloseClick(this));

		findViewById(R.id.a4u_other_apps).setOnClickListener(new A4UDialog$OtherAppsClick(this));
	}

	public static void clearCache(){
		adapter = null;
		config = null;
	}

	@Override
	public void show() {
		super.show();
		clearCache();
		new A4UDialog$AsyncAppsLoader(this).execute();

		if (Settings.isAnalyticsEnabled(getContext(), true)) {
			tracker = AppLibTracker.getInstance(getContext());
		}
	}

	public void onDialogClosed(){

	}

	@Override
	protected void onStop() {
		if(!exited && tracker != null){
			tracker.sendEvent(sourceName, clickOtherEvent, "button home", 1);
		}
		super.onStop();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == 26){
			if (tracker != null) {
				tracker.sendEvent(sourceName, clickOtherEvent, "button power", 1);
			}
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

	final SharedPreferences getPrefs(){
		if(prefs == null){
			prefs = Settings.getPreferences(getContext());
		}
		return prefs;
	}

	final boolean isFeatureEnabled(){
		return (getPrefs().getInt("Feat", 14) & featureFlag) == featureFlag;
	}

	final int getMethod(){
		if(appsForYouMethod == -5){
			appsForYouMethod = getPrefs().getInt("APPSFORYOUMETHOD", -1);
		}
		return appsForYouMethod;
	}

	final void reportEvent(int dfltMethod, String action, String label){
		if(isFeatureEnabled() && getMethod() >= 0){
			if (tracker != null){
				tracker.sendRecommendationEvent(useSavedList ? dfltMethod : 11, action, label, 1);
			}
			A4UDatabase.insertActionReport(getContext(), !useSavedList ? 11 : dfltMethod, action, label);
		}
	}
}
