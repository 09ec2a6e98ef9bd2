package com.rennenia.applib.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.rennenia.applib.R;
import com.rennenia.applib.a4u.A4UDatabase;
import com.rennenia.applib.a4u.AppDescription;
import com.rennenia.applib.logic.AppLibConfig;
import com.rennenia.applib.logic.AppLibTracker;
import com.rennenia.applib.logic.AppsForYouConfig;
import com.rennenia.applib.logic.Settings;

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
    public static final String EXTRA_FLAG = EXTRA_IS_FOR_CLOSE_APP;

    boolean finishAppOnClose;
    boolean isForCloseApp;
    boolean openedStoreLink;
    boolean usingStoredAppsList;
    byte a4uLoadMode;
    AppLibTracker tracker;
    String[] defaultAppNames;
    String[] defaultAppDescriptions;
    String[] defaultAppUrls;
    int[] defaultAppIcons;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isForCloseApp = getIntent().getBooleanExtra(EXTRA_IS_FOR_CLOSE_APP, false);
        finishAppOnClose = isForCloseApp;
        if (Settings.isAnalyticsEnabled(this, true)) {
            tracker = AppLibTracker.getInstance(this);
        }
        setContentView(R.layout.applib_alert);
        ((TextView) findViewById(R.id.alert_text)).setText(getIntent().getStringExtra(EXTRA_TEXT));
        findViewById(R.id.alert_close).setOnClickListener(new AlertActivity$5(this));
        ListView list = (ListView) findViewById(R.id.alert_list);

        switch (getIntent().getByteExtra("TYPE", TYPE_RATE)) {
            case TYPE_RATE:
                ImageView logo = (ImageView) findViewById(R.id.alert_logo);
                logo.setImageResource(getIntent().getIntExtra(EXTRA_LOGO, R.drawable.i));
                logo.setVisibility(View.VISIBLE);
                View rate = findViewById(R.id.alert_rate);
                rate.setVisibility(View.VISIBLE);
                rate.setOnClickListener(isForCloseApp ? new AlertActivity$9(this) : new AlertActivity$7(this, getString(R.string.n)));
                View no = findViewById(R.id.alert_no);
                no.setVisibility(View.VISIBLE);
                no.setOnClickListener(new AlertActivity$8(this));
                break;
            case TYPE_PLAY_SERVICES:
                findViewById(R.id.alert_close).setOnClickListener(new AlertActivity$6(this));
                break;
            case TYPE_SHARE:
                final Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain")
                        .putExtra(Intent.EXTRA_TEXT, getIntent().getStringExtra(EXTRA_TEXT));
                final Object[] targets = getPackageManager().queryIntentActivities(share, 0).toArray();
                list.setVisibility(View.VISIBLE);
                list.setAdapter(new AlertActivity$ShareIntentListAdapter(this, this, R.layout.applib_share_item, targets));
                list.setOnItemClickListener((parent, view, position, id) -> {
                    ResolveInfo target = (ResolveInfo) targets[position];
                    startActivity(new Intent(share).setClassName(target.activityInfo.packageName, target.activityInfo.name));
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
                AlertActivity$AsyncAppsAdapter adapter = new AlertActivity$AsyncAppsAdapter(this);
                list.setVisibility(View.VISIBLE);
                list.setAdapter(adapter);
                findViewById(R.id.alert_close).setOnClickListener(v -> finish());
                new AlertActivity$AsyncAppsLoader(this, adapter, AppDescription.countApps(this)).execute();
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
        return (getAppPreferences().getInt("Feat", 14) & 1) == 1;
    }

    int getEventCategory() {
        return getAppPreferences().getInt("APPSFORYOUMETHOD", -1);
    }

    /**
     * Reports an apps-for-you action under the given method, or 11 when the list came from the
     * local database.
     */
    void logEvent(int method, String action, String label) {
        if (hasAppsForYouList() && getEventCategory() >= 0) {
            int reported = usingStoredAppsList ? method : 11;
            if (tracker != null) {
                tracker.sendRecommendationEvent(reported, action, label, 1);
            }
            A4UDatabase.insertActionReport(this, reported, action, label);
        }
    }
}
