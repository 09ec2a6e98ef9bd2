/*
 * Hosts several small dialog-style screens in one activity: a rate prompt, a play-services notice,
 * a share chooser and a list of suggested apps. onCreate reads the intent extras and inflates one
 * shared layout, then uses the TYPE byte to reveal the views that screen needs and wire its
 * listeners. The apps list is filled by an AsyncTask that picks app ids from preferences or the
 * local database, drops installed ones and posts each row to the UI thread. There the adapter
 * keeps a loading row last until the task ends. Whether closing ends the whole app is carried in
 * finishAppOnClose, which the click handlers set before calling finish().
 */
package com.rennenia.applib.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.rennenia.applib.R;
import com.rennenia.applib.a4u.A4UDatabase;
import com.rennenia.applib.a4u.A4UInstallVerifier;
import com.rennenia.applib.a4u.App4You;
import com.rennenia.applib.a4u.AppDescription;
import com.rennenia.applib.billing.BillingHelper;
import com.rennenia.applib.logic.AppLibConfig;
import com.rennenia.applib.logic.AppLibTracker;
import com.rennenia.applib.logic.AppsForYouConfig;
import com.rennenia.applib.logic.Settings;

import java.util.ArrayList;
import java.util.LinkedList;

/**
 * The library's small screens, picked by the byte extra "TYPE" (one of the TYPE_ values below).
 */
public class AlertActivity extends Activity {

    /** Rate dialog: EXTRA_TEXT, EXTRA_LOGO and EXTRA_IS_FOR_CLOSE_APP (true when shown on exit). */
    public static final byte TYPE_RATE = 0;
    /** Play-services notice: EXTRA_TEXT; closing it resets the billing trigger. */
    public static final byte TYPE_PLAY_SERVICES = 1;
    /** Share chooser: the apps that take a text/plain ACTION_SEND of EXTRA_TEXT. */
    public static final byte TYPE_SHARE = 2;
    /** Apps-for-you list. */
    public static final byte TYPE_APPS_FOR_YOU = 3;
    /** Shown after "rate" in a dialog on exit: the apps-for-you list, whose closing then ends the app. */
    public static final byte TYPE_AFTER_RATE = 9;

    public static final String EXTRA_TEXT = "TEXT";
    public static final String EXTRA_LOGO = "LOGO";
    public static final String EXTRA_IS_FOR_CLOSE_APP = "IS_FOR_CLOSE_APP";
    /**
     * Alias of EXTRA_IS_FOR_CLOSE_APP, so putting either key sets the same extra.
     */
    public static final String EXTRA_FLAG = EXTRA_IS_FOR_CLOSE_APP;

    /**
     * Starts equal to isForCloseApp and is read by finish() to choose between finishAffinity and a
     * plain finish, so each close handler sets it just before calling finish().
     */
    boolean finishAppOnClose;
    /**
     * Copied from the intent once in onCreate and never changed afterwards. RateOnExitClick passes
     * it on to the follow-up dialog.
     */
    boolean isForCloseApp;
    boolean openedStoreLink;
    /**
     * Written by the loader on its background thread and read by logEvent, where it decides
     * whether the passed method or 11 is reported.
     */
    boolean usingStoredAppsList;
    /**
     * App type from AppLibConfig, handed to every A4UDatabase.loadApp call.
     */
    byte a4uLoadMode;
    /**
     * Null when analytics is disabled. Every tracker use in this class checks for null first.
     */
    AppLibTracker tracker;
    /**
     * Parallel arrays indexed alike, one entry per default app. They are set only on the apps-list
     * screens, before the loader starts, so the background thread sees them filled.
     */
    String[] defaultAppNames;
    String[] defaultAppDescriptions;
    String[] defaultAppUrls;
    int[] defaultAppIcons;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing extra means false, so the screen stays a plain dialog unless the caller asks
        // for exit behaviour.
        isForCloseApp = getIntent().getBooleanExtra(EXTRA_IS_FOR_CLOSE_APP, false);
        finishAppOnClose = isForCloseApp;
        if (Settings.isAnalyticsEnabled(this, true)) {
            tracker = AppLibTracker.getInstance(this);
        }
        // One layout serves every type, and each case below sets VISIBLE on the views its screen
        // uses.
        setContentView(R.layout.applib_alert);
        ((TextView) findViewById(R.id.alert_text)).setText(getIntent().getStringExtra(EXTRA_TEXT));
        // Default close handler. The play-services and apps-list cases replace it below, so only
        // the rate and share screens keep it.
        findViewById(R.id.alert_close).setOnClickListener(new CloseClick(this));
        ListView list = (ListView) findViewById(R.id.alert_list);

        // A missing TYPE extra falls back to the rate screen. Any value other than 0, 1 or 2,
        // including 3 and 9, takes the apps-list branch.
        switch (getIntent().getByteExtra("TYPE", TYPE_RATE)) {
            case TYPE_RATE:
                ImageView logo = (ImageView) findViewById(R.id.alert_logo);
                // Without EXTRA_LOGO the drawable i is shown.
                logo.setImageResource(getIntent().getIntExtra(EXTRA_LOGO, R.drawable.i));
                logo.setVisibility(View.VISIBLE);
                View rate = findViewById(R.id.alert_rate);
                rate.setVisibility(View.VISIBLE);
                // On exit, rate leads on to the apps list. Otherwise the string resource n is
                // opened directly as the link.
                rate.setOnClickListener(isForCloseApp ? new RateOnExitClick(this) : new RateLinkClick(this, getString(R.string.n)));
                View no = findViewById(R.id.alert_no);
                no.setVisibility(View.VISIBLE);
                no.setOnClickListener(new DeclineClick(this));
                break;
            case TYPE_PLAY_SERVICES:
                findViewById(R.id.alert_close).setOnClickListener(new PlayServicesCloseClick(this));
                break;
            case TYPE_SHARE:
                final Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain")
                        .putExtra(Intent.EXTRA_TEXT, getIntent().getStringExtra(EXTRA_TEXT));
                // The Object[] from toArray backs both the adapter and the click handler, so a row
                // position maps straight to the ResolveInfo at that index.
                final Object[] targets = getPackageManager().queryIntentActivities(share, 0).toArray();
                list.setVisibility(View.VISIBLE);
                list.setAdapter(new ShareIntentListAdapter(this, this, R.layout.applib_share_item, targets));
                list.setOnItemClickListener((parent, view, position, id) -> {
                    ResolveInfo target = (ResolveInfo) targets[position];
                    // Copying share keeps the action, type and text. setClassName then sends it to
                    // the one chosen activity instead of a system chooser.
                    startActivity(new Intent(share).setClassName(target.activityInfo.packageName, target.activityInfo.name));
                    // Goes through finish(), so a share screen opened with IS_FOR_CLOSE_APP also
                    // finishes the app below it.
                    finish();
                });
                break;
            default:
                AppLibConfig config = AppLibConfig.getInstance(getApplicationContext());
                AppsForYouConfig apps = config.getAppsForYouConfig();
                a4uLoadMode = config.getAppType();
                defaultAppNames = apps.getNames();
                defaultAppDescriptions = apps.getDescriptions();
                defaultAppUrls = apps.getLinks();
                defaultAppIcons = apps.getIconIds();
                // The adapter starts with only its loading row and must be attached before the
                // loader begins posting rows to it.
                AsyncAppsAdapter adapter = new AsyncAppsAdapter(this);
                list.setVisibility(View.VISIBLE);
                list.setAdapter(adapter);
                // Replaces CloseClick without clearing finishAppOnClose, so an after-rate list
                // opened on exit ends the app when it is closed.
                findViewById(R.id.alert_close).setOnClickListener(v -> finish());
                // The current app id goes to both the stored-list parser and the database query.
                new AsyncAppsLoader(this, adapter, AppDescription.getCurrentAppId(this)).execute();
                break;
        }
    }

    /**
     * With finishAppOnClose set, the screens of the app below this one close with it.
     */
    @Override
    public void finish() {
        if (finishAppOnClose) {
            finishAffinity();
        } else {
            super.finish();
        }
    }

    SharedPreferences getAppPreferences() {
        return Settings.getPreferences(this);
    }

    /**
     * The stored list is used only while "Feat" bit 1 (recom/A4U) is on.
     */
    boolean hasAppsForYouList() {
        // Example: with the key missing, the default 14 (binary 1110) has bit 0 clear, so this
        // returns false. A stored 15 returns true.
        return (getAppPreferences().getInt("Feat", 14) & 1) == 1;
    }

    int getEventCategory() {
        // A missing key gives -1, which makes logEvent skip all reporting.
        return getAppPreferences().getInt("APPSFORYOUMETHOD", -1);
    }

    /**
     * Reports an apps-for-you action under the given method, or 11 when the list came from the
     * local database.
     */
    void logEvent(int method, String action, String label) {
        // Both gates must pass. The database report is written even without a tracker, but the
        // row-click and display callers only call this when a tracker exists.
        if (hasAppsForYouList() && getEventCategory() >= 0) {
            // Example: method 4 is reported as 4 while usingStoredAppsList is true, and becomes 11
            // when it is false.
            int reported = usingStoredAppsList ? method : 11;
            if (tracker != null) {
                tracker.sendRecommendationEvent(reported, action, label, 1);
            }
            A4UDatabase.insertActionReport(this, reported, action, label);
        }
    }

    /**
     * Close button that dismisses this dialog without ending the app.
     */
    static class CloseClick implements View.OnClickListener {
        final AlertActivity activity;

        CloseClick(AlertActivity alertActivity) {
            super();
            this.activity = alertActivity;
        }

        @Override
        public void onClick(View view) {
            // Cleared before finish() so closing here never takes the whole app down.
            activity.finishAppOnClose = false;
            activity.finish();
        }
    }

    /**
     * Close button that also resets the flag stored under billingTriggerKey.
     */
    static class PlayServicesCloseClick implements View.OnClickListener {
        final AlertActivity activity;

        PlayServicesCloseClick(AlertActivity alertActivity) {
            super();
            this.activity = alertActivity;
        }

        @Override
        public void onClick(View view) {
            // The flag is written first, so it is already false when finish() runs.
            Settings.putBoolean(activity, BillingHelper.billingTriggerKey, false);
            activity.finishAppOnClose = false;
            activity.finish();
        }
    }

    /**
     * Rate button that opens the given url with an ACTION_VIEW intent.
     */
    static class RateLinkClick implements View.OnClickListener {
        final AlertActivity activity;
        final String url;

        RateLinkClick(AlertActivity alertActivity, String url) {
            super();
            this.activity = alertActivity;
            this.url = url;
        }

        @Override
        public void onClick(View view) {
            // When offline, the rate status is left as is and the dialog stays open.
            if (Settings.isOnline(activity)) {
                // Status 1 is stored before the link opens, while DeclineClick stores 0.
                Settings.setRateStatus(activity, 1);
                // Listeners for RATE_US_CLICKED are told before the store intent starts.
                activity.sendBroadcast(new Intent("RATE_US_CLICKED"));
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(this.url));
                activity.startActivity(intent);
                // finish() honours finishAppOnClose, which here still holds the intent value.
                activity.finish();
            } else {
                Settings.showNoConnectionMessage(activity);
            }
        }
    }

    /**
     * Decline button: stores rate status 0 and closes the dialog.
     */
    static class DeclineClick implements View.OnClickListener {
        final AlertActivity activity;

        DeclineClick(AlertActivity alertActivity) {
            super();
            this.activity = alertActivity;
        }

        @Override
        public void onClick(View view) {
            Settings.setRateStatus(activity, 0);
            // Only when this dialog was shown on app exit does it ask other screens to finish as well.
            if (activity.isForCloseApp) {
                activity.sendBroadcast(new Intent("com.rennenia.applib.activity.AlertActivity.FINISH_REQUEST"));
            }
            // Sets the flag back to the intent value, so a decline on exit always ends the app
            // through finishAffinity and otherwise only closes this dialog.
            this.activity.finishAppOnClose = activity.isForCloseApp;
            activity.finish();
        }
    }

    /**
     * Rate button that hands over to a new AlertActivity of TYPE 9 rather than opening a link.
     */
    static class RateOnExitClick implements View.OnClickListener {
        final AlertActivity activity;

        RateOnExitClick(AlertActivity alertActivity) {
            super();
            this.activity = alertActivity;
        }

        @Override
        public void onClick(View view) {
            if (Settings.isOnline(activity)) {
                Settings.setRateStatus(activity, 1);
                activity.sendBroadcast(new Intent("RATE_US_CLICKED"));
                // Only this dialog is replaced, so it must not end the app when it finishes.
                activity.finishAppOnClose = false;
                // isForCloseApp is passed on so the follow-up dialog keeps the same exit behaviour.
                activity.startActivity(new Intent(activity, AlertActivity.class).putExtra("TYPE", AlertActivity.TYPE_AFTER_RATE)
                        .putExtra(AlertActivity.EXTRA_IS_FOR_CLOSE_APP, activity.isForCloseApp));
                // finishAppOnClose is now false, so only this screen finishes and the app's
                // screens below stay in place for the new dialog.
                activity.finish();
            } else {
                Settings.showNoConnectionMessage(activity);
            }
        }
    }

    /**
     * Posted from the loader thread so that the adapter list and notifyDataSetChanged are only touched
     * on the UI thread.
     */
    static class AddAppRunnable implements Runnable {
        final AlertActivity activity;
        /**
         * Set only by the first constructor. Its null check in run() picks which adapter method is
         * called.
         */
        App4You app;
        AsyncAppsAdapter adapter;
        String description;
        int iconResId;
        String title;
        String url;

        /**
         * The app must not be null, or run() takes the details branch with every field unset.
         */
        public AddAppRunnable(AlertActivity alertActivity, App4You app4You, AsyncAppsAdapter asyncAppsAdapter) {
            super();
            this.activity = alertActivity;
            this.app = app4You;
            this.adapter = asyncAppsAdapter;
        }

        public AddAppRunnable(AlertActivity alertActivity, String title, String description, String url, int iconResId, AsyncAppsAdapter asyncAppsAdapter) {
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

    /**
     * List of suggested apps. While loading, the shared loadingItem is always the last entry.
     */
    static class AsyncAppsAdapter extends BaseAdapter {
        private View headerView;
        final AlertActivity activity;
        /**
         * Touched only on the UI thread: the loader posts additions through runOnUiThread, and
         * onPostExecute removes the loading row.
         */
        LinkedList<App4You> apps = new LinkedList<>();
        // placeholder kept at the end of the list while apps are loading
        private App4You loadingItem = new App4You();

        public AsyncAppsAdapter(AlertActivity alertActivity) {
            super();
            this.activity = alertActivity;
            // The loading row is added at construction, so from the start the list ends with it
            // until removeLoadingItem runs.
            this.apps.add(this.loadingItem);
            // isDefault is what getView checks to render this row with the loading layout.
            this.loadingItem.isDefault = true;
        }

        /**
         * Requires loadingItem to still be last. After removeLoadingItem, removeLast would drop a real
         * app instead.
         */
        public void addApp(App4You app) {
            // Example: [A, loading] becomes [A, B, loading] after addApp(B).
            this.apps.removeLast();
            this.apps.addLast(app);
            this.apps.addLast(this.loadingItem);
            this.notifyDataSetChanged();
        }

        public void addAppDetails(String name, String description, String url, int iconResId) {
            this.apps.removeLast();
            // The row data is wrapped in a new App4You, so default apps and loaded apps render
            // through the same getView path.
            this.apps.addLast(new App4You(name, description, url, iconResId));
            this.apps.addLast(this.loadingItem);
            this.notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return this.apps != null ? this.apps.size() : 0;
        }

        public App4You getApp(int position) {
            return this.apps != null ? this.apps.get(position) : null;
        }

        @Override
        public Object getItem(int position) {
            return this.getApp(position);
        }

        @Override
        public long getItemId(int position) {
            // The id is simply the row index, e.g. row 2 has id 2.
            return this.apps != null ? position : -1;
        }

        /**
         * Removes whatever is last, so it must be called only once, while loadingItem is still there.
         */
        public void removeLoadingItem() {
            this.apps.removeLast();
            this.notifyDataSetChanged();
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {

            App4You app = getApp(position);

            if (app.isDefault) {
                // A new view is inflated for every row, and the recycled view is ignored.
                this.headerView = activity.getLayoutInflater().inflate(R.layout.a4u_loading_item, viewGroup, false);
                view = headerView;
            } else {
                // Rows are always inflated fresh, so click listeners are never carried over from a
                // recycled view.
                view = activity.getLayoutInflater().inflate(R.layout.a4u_app_item, viewGroup, false);
                TextView nameView = (TextView) view.findViewById(R.id.a4u_app_name);
                nameView.setText(app.name);
                TextView descView = (TextView) view.findViewById(R.id.a4u_app_description);
                descView.setText(app.description);
                // A bitmap icon wins over the resource id. The two branches differ only in which click
                // handler they attach.
                if (app.icon != null) {
                    ImageView iconView = (ImageView) view.findViewById(R.id.a4u_app_icon);
                    iconView.setImageBitmap(app.icon);
                    // The listener captures this row's position when it is bound.
                    view.setOnClickListener(new BitmapRowClick(this, position));
                } else {
                    ImageView iconView = (ImageView) view.findViewById(R.id.a4u_app_icon);
                    iconView.setImageResource(app.resourceId);
                    view.setOnClickListener(new ResourceRowClick(this, position));
                }
            }

            return view;
        }

        /**
         * Click handler for rows whose icon is a loaded bitmap. The row index is fixed when the row is
         * bound.
         */
        static class BitmapRowClick implements View.OnClickListener {
            final AsyncAppsAdapter adapter;
            /**
             * Positions stay valid after loading ends, because the only removal takes the trailing
             * loading row and leaves earlier indexes unchanged.
             */
            final int position;

            BitmapRowClick(AsyncAppsAdapter asyncAppsAdapter, int position) {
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
                        // Logging sits inside the tracker check, so without analytics neither the
                        // tracker event nor the database report from logEvent is recorded.
                        adapter.activity.logEvent(adapter.activity.getEventCategory(), "CLICK_WHEN_ONLINE", "" + adapter.apps.get(this.position).getAppId());
                        adapter.activity.tracker.sendEvent("Apps4You", "click_app_online", "" + adapter.apps.get(position).getAppId(), 1L);
                    }
                    // Marked before the store intent starts.
                    adapter.activity.openedStoreLink = true;
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    // The url is read at click time from the adapter's current list, using the
                    // bound index.
                    intent.setData(Uri.parse(adapter.apps.get(position).url));
                    adapter.activity.startActivity(intent);
                    // Reported right after the store intent starts, not after an actual install,
                    // under the method name METHOD_A4U.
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

        /**
         * Click handler for rows whose icon comes from a resource id. It behaves the same as the
         * bitmap-row handler.
         */
        static class ResourceRowClick implements View.OnClickListener {
            final AsyncAppsAdapter adapter;
            final int position;

            ResourceRowClick(AsyncAppsAdapter asyncAppsAdapter, int position) {
                super();
                this.adapter = asyncAppsAdapter;
                this.position = position;
            }

            @Override
            public void onClick(View view) {
                // Online clicks open the app url and report the install. Offline clicks are logged and
                // show a message instead.
                if (Settings.isOnline(adapter.activity)) {
                    if (adapter.activity.tracker != null) {
                        adapter.activity.logEvent(adapter.activity.getEventCategory(), "CLICK_WHEN_ONLINE", "" + adapter.apps.get(this.position).getAppId());
                        adapter.activity.tracker.sendEvent("Apps4You", "click_app_online", "" + adapter.apps.get(position).getAppId(), 1L);
                    }
                    adapter.activity.openedStoreLink = true;
                    Intent intent = new Intent(Intent.ACTION_VIEW);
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
    }

    /**
     * Fills the adapter in the background. Every adapter change is posted to the UI thread.
     */
    static class AsyncAppsLoader extends AsyncTask<Void, Integer, Void> {
        final AlertActivity activity;
        AsyncAppsAdapter adapter;
        /**
         * Passed to parseHexList and loadAppIds.
         */
        int currentAppId;
        /**
         * Passed to loadAppIds and loadApp.
         */
        String languageCode;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Stays null when the stored list is disabled or too short, which forces the database
            // fallback below.
            int[] appIds = null;
            // prefer the stored apps list, fall back to the local database
            if (this.activity.hasAppsForYouList()) {
                // Set true up front and reset to false below if the stored list yields nothing. It
                // therefore ends true only when the stored ids were kept.
                this.activity.usingStoredAppsList = true;
                // A missing key gives the default, which is too short to pass the length check, so
                // parsing is skipped.
                String appsForYouList = this.activity.getAppPreferences().getString("APPSFORYOULIST", "");
                // Skips stored values of two characters or fewer before parsing.
                if (appsForYouList.length() > 2) {
                    appIds = AppDescription.parseHexList(appsForYouList, this.currentAppId);
                }
            }
            // An empty or missing stored result falls back to the local database, and the flag records
            // which source won.
            if (appIds == null || appIds.length == 0) {
                this.activity.usingStoredAppsList = false;
                // loadAppIds may return null, which skips the image and install checks and leads
                // to the default list.
                appIds = A4UDatabase.loadAppIds(this.activity, this.currentAppId, this.languageCode);
            }
            boolean hasImages = false;
            if (appIds != null) {
                // Checked on the unfiltered ids, before installed apps are removed.
                hasImages = A4UDatabase.hasAllImages(this.activity, appIds);
                // filterInstalled returns null when no package names are known or all of them were
                // removed, which also leads to the default list.
                appIds = this.filterInstalled(appIds);
            }
            // Database apps are shown only if every id has its images. Otherwise the default apps are
            // listed.
            if (hasImages && appIds != null && appIds.length > 0) {
                App4You app4You;
                // At most two database apps are shown. A single one is paired with the first default
                // app.
                if (appIds.length > 1) {
                    // Both apps are loaded on this thread before either row is posted, so the two
                    // rows appear in this order.
                    app4You = A4UDatabase.loadApp(this.activity, appIds[0], this.activity.a4uLoadMode, this.languageCode);
                    App4You app4You2 = A4UDatabase.loadApp(this.activity, appIds[1], this.activity.a4uLoadMode, this.languageCode);
                    this.activity.runOnUiThread(new AddAppRunnable(this.activity, app4You, this.adapter));
                    this.activity.runOnUiThread(new AddAppRunnable(this.activity, app4You2, this.adapter));
                } else if (appIds.length == 1 && this.activity.defaultAppNames != null && this.activity.defaultAppDescriptions != null && this.activity.defaultAppUrls != null && this.activity.defaultAppIcons != null && this.activity.defaultAppNames.length > 0) {
                    app4You = A4UDatabase.loadApp(this.activity, appIds[0], this.activity.a4uLoadMode, this.languageCode);
                    this.activity.runOnUiThread(new AddAppRunnable(this.activity, app4You, this.adapter));
                    this.activity.runOnUiThread(new AddAppRunnable(this.activity, this.activity.defaultAppNames[0], this.activity.defaultAppDescriptions[0], this.activity.defaultAppUrls[0], this.activity.defaultAppIcons[0], this.adapter));
                }
            } else if (this.activity.defaultAppNames != null && this.activity.defaultAppDescriptions != null && this.activity.defaultAppUrls != null && this.activity.defaultAppIcons != null) {
                // Every default is listed. The description, url and icon arrays must be at least
                // as long as the names array, or the loop throws.
                int n = 0;
                while (n < this.activity.defaultAppNames.length) {
                    this.activity.runOnUiThread(new AddAppRunnable(this.activity, this.activity.defaultAppNames[n], this.activity.defaultAppDescriptions[n], this.activity.defaultAppUrls[n], this.activity.defaultAppIcons[n], this.adapter));
                    ++n;
                }
            }
            return null;
        }

        // drops the apps that are already installed on the device
        private int[] filterInstalled(int[] appIds) {
            ArrayList<String> packageNames = A4UDatabase.getPackageNames(this.activity, appIds);
            // No known package names gives null, so the caller falls back to the default apps.
            if (packageNames.isEmpty()) {
                appIds = null;
            } else {
                try {
                    for (ApplicationInfo applicationInfo : Settings.getInstalledApplications(this.activity, PackageManager.GET_META_DATA)) {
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
                        // appIds is reassigned only after the loop completes, so an exception
                        // midway returns the ids that were passed in.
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
            // logEvent reads usingStoredAppsList, which was written in doInBackground. AsyncTask
            // makes those background writes visible here on the UI thread.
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

        public AsyncAppsLoader(AlertActivity alertActivity, AsyncAppsAdapter asyncAppsAdapter, int currentAppId) {
            super();
            this.activity = alertActivity;
            this.adapter = asyncAppsAdapter;
            this.currentAppId = currentAppId;
            // Takes the first two locale characters, upper-cased. For example, "en_US" gives "EN". A
            // locale string shorter than two characters makes substring throw.
            this.languageCode = alertActivity.getResources().getConfiguration().locale.toString().substring(0, 2).toUpperCase();
        }
    }

    /**
     * Rows of share targets. Every item must be a ResolveInfo.
     */
    static class ShareIntentListAdapter extends ArrayAdapter<Object> {
        final AlertActivity activity;
        /**
         * onCreate passes the same activity as both alertActivity and context. The context
         * supplies the PackageManager for labels and icons.
         */
        Activity context;
        Object[] items;
        int layoutResId;

        public ShareIntentListAdapter(AlertActivity alertActivity, Activity context, int layoutResId, Object[] items) {
            super(context, layoutResId, items);
            this.activity = alertActivity;
            this.context = context;
            this.items = items;
            this.layoutResId = layoutResId;
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            // A recycled row is reused, and its label and icon are always overwritten.
            if (view == null) {
                view = activity.getLayoutInflater().inflate(this.layoutResId, viewGroup, false);
            }
            ((TextView) view.findViewById(R.id.share_app_label))
                    .setText(((ResolveInfo) this.items[position]).activityInfo.applicationInfo.loadLabel(this.context.getPackageManager()).toString());
            ((ImageView) view.findViewById(R.id.share_app_icon))
                    .setImageDrawable(((ResolveInfo) this.items[position]).activityInfo.applicationInfo.loadIcon(this.context.getPackageManager()));
            return view;
        }
    }
}
