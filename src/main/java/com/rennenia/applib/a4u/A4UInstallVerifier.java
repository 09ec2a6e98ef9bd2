/*
 * Checks, after a delay, whether a recommended app got installed and reports the outcome.
 * reportInstall counts an app already present at once; otherwise it sets a one-shot alarm three
 * minutes out that broadcasts back to this receiver with FIRST_TIME set. onReceive then records
 * and tracks an install, or on that first pass sets a second alarm seven minutes later marked NOT,
 * and only on that pass reports "not installed". Recorded installs go to A4UDatabase, and when the
 * stored feature bit is set and the device is online an ActionReport is sent.
 */
package com.rennenia.applib.a4u;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.rennenia.applib.logic.AppLibTracker;
import com.rennenia.applib.logic.Settings;
import com.rennenia.applib.recom.Action;
import com.rennenia.applib.recom.ActionReport;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class A4UInstallVerifier extends BroadcastReceiver {
	/**
	 * Loaded on first use by getPrefs and kept for the life of this receiver instance.
	 */
	private SharedPreferences prefs;
	private final String reportUrl = "http://reports.example/mobile/action_report.php";
	/**
	 * featureMask is the bit isFeatureEnabled tests; -5 in cachedMethod means the stored method
	 * has not been read yet.
	 */
	private int featureMask = 1, cachedMethod = -5;
	private static String userAgent = "APPLIB/APPS 4 YOU";

	@Override
	public void onReceive(Context context, Intent intent) {
		String appPackage = intent.getStringExtra("APP_PACKAGE");
		String adMethod = intent.getStringExtra("AD_METHOD");
		String sndPkg = intent.getStringExtra("SND_PKG");
		String pkg = context.getPackageName();
		// A broadcast is acted on only when all three extras are present, SND_PKG names this app's
		// own package and the package name is longer than one character; anything else is ignored.
		if (appPackage != null && adMethod != null && sndPkg != null && sndPkg.equals(pkg) && appPackage.length() > 1) {
			String category = adMethod.equals("METHOD_FA4U") ? "FrontApps4You" : "Apps4You";
			AppLibTracker tracker = AppLibTracker.getInstance(context);
			if (isInstalledPackage(context, appPackage)) {
				// The method passed in is the same cached value recordAction checks, so a record
				// is never written with a negative method.
				recordAction(context, tracker, getAppsForYouMethod(context), "INSTALLED", ""+appPackage);
				logEvent("installed"+appPackage);
				tracker.sendEvent(category, "installed", appPackage, 1L);
				if (isFeatureEnabled(context) && Settings.isOnline(context))
					(new ActionReport(context)).send();
			}
			else {
				String isFirstTime = intent.getStringExtra("FIRST_TIME");
				// A missing FIRST_TIME extra is treated like "NOT", so it ends in a "not
				// installed" event rather than another alarm.
				if (isFirstTime != null && isFirstTime.equals("FIRST_TIME")) {
					AlarmManager alarmMgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

					Intent i = new Intent(context, A4UInstallVerifier.class);
					i.putExtra("APP_PACKAGE", appPackage);
					i.putExtra("AD_METHOD", adMethod);
					i.putExtra("SND_PKG", sndPkg);
					// Marking the copy NOT makes the next pass final: it either finds the app or
					// reports it missing.
					i.putExtra("FIRST_TIME", "NOT");
					// The request code varies with the clock, so this pending intent is unlikely
					// to match an earlier one for another package, since Android ignores extras
					// when comparing intents.
					PendingIntent alarmIntent = PendingIntent.getBroadcast(context, (int) System.currentTimeMillis() / 1000, i, PendingIntent.FLAG_ONE_SHOT);
					// stworzony Alarm nie ma prawa sie powtorzyc za drugim razem
					alarmMgr.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + (60000 * 7), alarmIntent);
				}
				else {
					logEvent("not installed"+appPackage);
					tracker.sendEvent(category, "not installed", appPackage, 1L);
				}
			}
		}
	}

	public static void reportInstall(Context context, String packageName, String adMethod) {
		// adMethod must be non-null, as its equals is called to pick the tracker category.
		if (isInstalledPackage(context, packageName)) {
			// zlicz przejscie jesli  aplikacja jest zainstalowana
			String category = adMethod.equals("METHOD_FA4U") ? "FrontApps4You" : "Apps4You";
			logEvent("installed"+packageName);
			AppLibTracker.getInstance(context).sendEvent(category, "already installed",
							packageName, 1L);
			return;
		}
		AlarmManager alarmMgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

        Intent i = new Intent(context, A4UInstallVerifier.class);
        i.putExtra("APP_PACKAGE", packageName.toLowerCase());
        i.putExtra("AD_METHOD", adMethod);
        i.putExtra("SND_PKG", context.getPackageName());
        i.putExtra("FIRST_TIME", "FIRST_TIME");
        PendingIntent alarmIntent = PendingIntent.getBroadcast(context, (int) System.currentTimeMillis() / 1000, i, PendingIntent.FLAG_ONE_SHOT);
        // The first check runs three minutes after this call; with the seven-minute retry from
        // onReceive, a missing app is reported about ten minutes after it.
        alarmMgr.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + (60000 * 3), alarmIntent);
    }


	private SharedPreferences getPrefs(Context context) {
		if (prefs == null)
			prefs = Settings.getPreferences(context);
		return prefs;
	}

	private boolean isFeatureEnabled(Context ctx) {
		// True only when every bit of featureMask is set in the stored "Feat" value; with the
		// default 14 (binary 1110) and mask 1 this gives 14 & 1 = 0, so false.
		return (getPrefs(ctx).getInt("Feat", 14) & featureMask) == featureMask;
	}

	private int getAppsForYouMethod(Context ctx) {
		// Reads "APPSFORYOUMETHOD" once, defaulting to -1, and reuses the cached value afterward.
		if (cachedMethod == -5)
			cachedMethod = getPrefs(ctx).getInt("APPSFORYOUMETHOD", -1);
		return cachedMethod;
	}

	private void recordAction(Context ctx, AppLibTracker tracker, int method, String action_, String pkg) {
		// Nothing is recorded while the feature bit is off or the stored method is negative. The
		// stored actions are sent by the ActionReport task that onReceive starts next, off the
		// main thread.
		if (isFeatureEnabled(ctx) && getAppsForYouMethod(ctx) >= 0) {
			if (tracker != null)
				tracker.sendRecommendationEvent(method, action_, pkg, 1L);
			A4UDatabase.insertActionReport(ctx, method, action_, pkg);
		}
	}

	private void sendReport(Context ctx) {
		Action[] actions;
		JSONObject root;
		actions = A4UDatabase.getActionReports(ctx);
		try {
			JSONObject report = new JSONObject();
			JSONObject ar = new JSONObject();
			JSONArray aa = new JSONArray();
			// With no stored actions the body is still posted, as {"report":{}}; otherwise each
			// action becomes an object with Method, Action and Package under report.actions.
			if (actions != null && actions.length > 0) {
				for (Action action : actions) {
					JSONObject aj = new JSONObject();
					aj.put("Method", action.method);
					aj.put("Action", action.action);
					aj.put("Package", action.packageName);
					aa.put(aj);
				}
				ar.put("actions", aa);
			}
			report.put("report", ar);
			root = report;
			HttpClient client = new DefaultHttpClient();
			HttpPost post = new HttpPost(reportUrl);
			ArrayList names = new ArrayList(1);
			// The JSON goes as a single URL-encoded form field named report.
			names.add(new BasicNameValuePair("report", root.toString()));
			post.setEntity(new UrlEncodedFormEntity(names));
			client.getParams().setParameter("http.useragent", userAgent);
			HttpResponse response = client.execute(post);
			InputStream inputStream = response.getEntity().getContent();
			BufferedReader buffReader = new BufferedReader(new InputStreamReader(inputStream, "iso-8859-1"), 8);
			StringBuilder resp = new StringBuilder();
			String line;
			while ((line = buffReader.readLine()) != null) {
				resp.append(line + "\n");
			}
			inputStream.close();
			JSONObject rootResp = new JSONObject(resp.toString());
			// Stored actions are deleted only when the reply is JSON with result equal to 1; on
			// any other reply, or when an exception is thrown, they stay in the database.
			if (rootResp != null && rootResp.has("result") && rootResp.getInt("result") == 1) {
				A4UDatabase.clearActionReports(ctx);
			}
		} catch (JSONException e) {
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Matches by substring, ignoring case, so "com.foo" also matches "com.Foo.bar". System apps
	 * and updated system apps are never counted.
	 */
	private static boolean isInstalledPackage(Context context, String pkg) {
		List<ApplicationInfo> packages = Settings.getInstalledApplications(context, PackageManager.GET_META_DATA);
		boolean installed = false;
		for(ApplicationInfo packageInfo: packages) {
			if((packageInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0 && (packageInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) == 0) {
				if (packageInfo.packageName.toLowerCase().contains(pkg.toLowerCase())) {
					installed = true;
					break;
				}
			}
		}
		return installed;
	}

	// logging is disabled
	private static void logEvent(String event) {
	}

}
