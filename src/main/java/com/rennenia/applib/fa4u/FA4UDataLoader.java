/*
 * Picks one promoted app that is not installed on the device and passes a dialog for it to the
 * subclass. As an AsyncTask, doInBackground runs loadApp off the main thread, then onPostExecute
 * hands the result to showApp, which calls showDialog only when an app was found.
 */
package com.rennenia.applib.fa4u;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;

import com.rennenia.applib.a4u.A4UDatabase;
import com.rennenia.applib.a4u.AppDescription;
import com.rennenia.applib.logic.AppLibConfig;
import com.rennenia.applib.logic.Settings;

import java.util.List;

public abstract class FA4UDataLoader extends AsyncTask<Void, Void, FrontApp4You> {

    private Context context;
    private SharedPreferences sharedPreferences;
    private boolean showAsDialog;

    public abstract void showDialog(FrontApp4YouDialog dialog, boolean asDialog);

    public FA4UDataLoader(Context context, boolean showAsDialog) {
        this.context = context;
        this.showAsDialog = showAsDialog;
    }

    @Override
    protected FrontApp4You doInBackground(Void... params) {
        return loadApp(params);
    }

    @Override
    protected void onPostExecute(FrontApp4You result) {
        showApp(result);
    }

    protected FrontApp4You loadApp(Void[] params) {
        FrontApp4You toReturn = null;
        int appsAppOffset = AppDescription.getCurrentAppId(context) + 4096;
        String lang = context.getResources().getConfiguration().locale.toString().substring(0, 2).toUpperCase();
        // Rotation position kept across runs, so each load resumes after the entry tried last.
        int lastIndex = getPreferences().getInt("last_fa4u_index", 0);

        int[] ids = A4UDatabase.loadAppIds(context, appsAppOffset, lang);
        // Fetched once and reused for every install check in the loop and the fallback.
        List<ApplicationInfo> installedApps = Settings.getInstalledApplications(context, PackageManager.GET_META_DATA);
        if (ids != null && ids.length > 0) {

            // Tries each id at most once per call, wrapping lastIndex: with 3 ids and a stored 5
            // it resets to 0, loads ids[0]+4096 and stores 1.
            for (int i = 0; i < ids.length; i++) {
                if (lastIndex >= ids.length)
                    lastIndex = 0;
                int id = ids[lastIndex] + 4096;

                FrontApp4You app = A4UDatabase.loadFrontApp(context, id);

                lastIndex++;
                // Saved before the install check, so an installed or unloadable entry is not
                // retried first next time.
                getPreferences().edit().putInt("last_fa4u_index", lastIndex).commit();
                // A null result from loadFrontApp makes isNotInstalled false, so the loop moves
                // on.
                if (isNotInstalled(installedApps, app)) {
                    toReturn = app;
                    break;
                }
            }
        }

        // Falls back to the resource list; the result stays null if that pick is null or
        // installed.
        if (toReturn == null) {
            FrontApp4You appDefault = AppLibConfig.getInstance(context).pickFrontApp4You(context);
            if (isNotInstalled(installedApps, appDefault)) {
                toReturn = appDefault;
            }
        }

        return toReturn;
    }

    protected void showApp(FrontApp4You toReturn) {
        if (toReturn != null) {
            FrontApp4YouDialog dialog = new FrontApp4YouDialog(context, toReturn);
            showDialog(dialog, showAsDialog);
        }
        super.onPostExecute(toReturn);
    }

    private SharedPreferences getPreferences() {
        if (sharedPreferences == null) {
            sharedPreferences = Settings.getPreferences(context);
        }
        return sharedPreferences;
    }

    /**
     * True only for a non-null app whose package name matches none in the list.
     */
    private boolean isNotInstalled(List<ApplicationInfo> apps, FrontApp4You frontApp4You) {
        if (frontApp4You != null) {
            for (ApplicationInfo app : apps) {
                if (app.packageName.equals(frontApp4You.getPackageName())) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

}
