/*
 * Wraps Google Analytics trackers behind a singleton and sends events and screen views through
 * them. The constructor resolves tracking ids from string resources, falling back to a library
 * resource for the global id, and builds a version string. getTracker creates each tracker lazily
 * on first use and caches it in a map. sendEvent and sendScreenView send each hit to both the app
 * and global trackers, while sendRecommendationEvent uses the recommendation tracker alone. A send
 * is skipped whenever getTracker returns null.
 */
package com.rennenia.applib.logic;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.util.Log;

import com.rennenia.applib.R;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;

/**
 * AppLib Tracker class.
 * Sends events and screen views to the app, global and recommendation Google Analytics trackers.
 */
public class AppLibTracker {

    private static AppLibTracker instance;

    private String appTrackingId;

    private String globalTrackingId;

    /**
     * Recommendation tracker id; no resource lookup replaces it.
     */
    private String recomTrackingId = "UA-00000000-00";

    private String appVersion = "unknown";

    private Context context;

    /**
     * The first call's context is kept for the life of the singleton; later calls ignore their
     * argument.
     */
    public static AppLibTracker getInstance(Context context) {
        if (instance == null) {
            instance = new AppLibTracker(context);
        }
        return instance;
    }

    public void sendEvent(String category, String action, String label, long value) {
        Tracker appTracker = this.getTracker(TrackerName.APP_TRACKER);
        Tracker globalTracker = this.getTracker(TrackerName.GLOBAL_TRACKER);

        if(appTracker != null) {
            appTracker.send(new HitBuilders.EventBuilder()
                    .setCategory(category)
                    .setAction(action)
                    .setLabel(label)
                    .setValue(value)
                    .build()
            );
        }

        if(globalTracker != null) {
            globalTracker.send(new HitBuilders.EventBuilder()
                    .setCategory(category)
                    .setAction(action)
                    .setLabel(label)
                    .setValue(value)
                    .build()
            );
        }
    }

    /**
     * The category is built from the product id, e.g. id 7 gives "Method 7".
     */
    public void sendRecommendationEvent(int productId, String action, String label, long value) {
        Tracker recomTracker = this.getTracker(TrackerName.RECOM_TRACKER);

        if(recomTracker != null) {
            recomTracker.send(new HitBuilders.EventBuilder()
                    .setCategory("Method "+productId)
                    .setAction(action)
                    .setLabel(label)
                    .setValue(value)
                    .build()
            );
        }
    }

    /**
     * Uses the activity's simple class name, e.g. MainActivity, as the screen name.
     */
    public void trackScreen(Activity activity) {
        sendScreenView(activity.getClass().getSimpleName());
    }

    public void sendScreenView(String screenName) {

        Tracker appTracker = this.getTracker(TrackerName.APP_TRACKER);
        Tracker globalTracker = this.getTracker(TrackerName.GLOBAL_TRACKER);

        if(appTracker != null) {
            // The screen name is set for this one hit and cleared after it, so later hits from the
            // shared tracker carry no leftover screen.
            appTracker.setScreenName(screenName);
            appTracker.send(new HitBuilders.AppViewBuilder().build());
            appTracker.setScreenName(null);
        }

        if(globalTracker != null) {
            globalTracker.setScreenName(screenName);
            globalTracker.send(new HitBuilders.AppViewBuilder().build());
            globalTracker.setScreenName(null);
        }
    }

    public AppLibTracker(Context context) {

        // A missing app id is logged as an error; a missing global id is silent because isWarnings
        // is false, and is replaced below.
        this.appTrackingId = getTrackerId(context, "ga_trackingId", "analytics tracking identificator", true);
        this.globalTrackingId = getTrackerId(context, "applib_global_tracker", "global tracker not overwriten - using default", false);

        // An empty string from a missing resource, or any one-character id, switches to the
        // library default.
        if(globalTrackingId.length() < 2) {
            this.globalTrackingId = context.getString(R.string.Q);
        }

        // Stored after the id lookups, which use the parameter directly.
        this.context = context;

        try {
            appVersion = this.context.getPackageManager().getPackageInfo(
                    this.context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // Appends a resource integer, e.g. versionName 1.2 and integer 5 give "1.2.5".
        appVersion += "."
                + this.context.getResources().getInteger(R.integer.a);
    }

    /**
     * Looks a string resource up by name; on NotFoundException returns an empty string, logging
     * only when isWarnings is true.
     */
    private String getTrackerId(Context context, String key, String description, boolean isWarnings) {
        String stringResource;
        try {
            stringResource = context.getString(context.getResources().getIdentifier(key, "string", context.getPackageName()));
        } catch (Resources.NotFoundException e) {
            if(isWarnings) {
                reportMissingTrackerId(key, description);
            }
            stringResource = "";
        }
        return stringResource;
    }

    public static void reportMissingTrackerId(String key, String description) {
        logError(description
                + " not found. Please add <string name=\"" + key
                + "\">YOUR VALUE<string> into \"analytics.xml\" in your resources or override method");
    }

    public static void logError(String message) {
        Log.e("Analytics Tracker", "AppLib Error: " + message);
    }


    /**
     * Trackers keyed by name; read and filled only inside the synchronized getTracker.
     */
    HashMap<TrackerName, Tracker> trackers = new HashMap<AppLibTracker.TrackerName, Tracker>();

    synchronized Tracker getTracker(TrackerName trackerId) {

        if(context != null) {
            // Each tracker is created once; the stored entry is returned from then on.
            if (!trackers.containsKey(trackerId)) {

                GoogleAnalytics analytics = GoogleAnalytics.getInstance(context);

                Tracker t = null;
                switch (trackerId) {
                    case APP_TRACKER:
                        t = analytics.newTracker(appTrackingId);
                        // App and global trackers get the version and advertising id collection;
                        // the recommendation tracker gets the version alone.
                        t.setAppVersion(appVersion);
                        t.enableAdvertisingIdCollection(true);
                        break;
                    case GLOBAL_TRACKER:
                        t = analytics.newTracker(globalTrackingId);
                        t.setAppVersion(appVersion);
                        t.enableAdvertisingIdCollection(true);
                        break;
                    case RECOM_TRACKER:
                        t = analytics.newTracker(recomTrackingId);
                        t.setAppVersion(appVersion);
                        break;
                    default:
                        break;

                }
                trackers.put(trackerId, t);
            }
            return trackers.get(trackerId);
        }

        return null;
    }

    public enum TrackerName {
        APP_TRACKER, // Tracker used only in this app.
        GLOBAL_TRACKER, // Tracker used by all the apps from a company. eg: roll-up tracking.
        ECOMMERCE_TRACKER, // Tracker used by all ecommerce transactions from a company.
        RECOM_TRACKER
    }
}
