/*
 * An IntentService that, for each incoming intent, first syncs this app's own description, ads and
 * server settings. It then syncs the descriptions and pictures of the apps that app lists and the
 * front pictures for those apps, and may finally start RecomUpdater. downloadAppInfo sends the
 * local version to the sync endpoint and, when the server reports newer data, rewrites the Apps,
 * Translations and Advertisments rows through A4UDatabase. The picture methods compare the
 * server's mtime with the cached file's last-modified time and pass stale or missing pictures to
 * ImageDownloader. Server settings and the last recommendation time are kept in the preferences
 * that getPrefs loads lazily.
 */
package com.rennenia.applib.a4u;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.util.Log;

import com.rennenia.applib.logic.AppLibConfig;
import com.rennenia.applib.logic.Settings;
import com.rennenia.applib.recom.RecomUpdater;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Service that synchronizes app descriptions, ads and pictures with the server.
 */
public class A4UDownloader extends IntentService {
    
    /**
     * Loaded on first use by getPrefs, so it is read through that method and not directly.
     */
    private SharedPreferences prefs;
    /**
     * Set only by the own-app sync in syncApps; it decides whether the config-updated broadcast is
     * sent.
     */
    private boolean updated = false;
    /**
     * Bit tested against the Feat mask by isFeatureEnabled. The default mask 14 is binary 1110, so
     * this bit is clear and the feature counts as off until the server sends a Feat value with bit
     * 0 set.
     */
    private int featBit = 1;

    public A4UDownloader() {
        super("A4UDownloader Service");
    }

    /**
     * A null intent is ignored. A missing APP_TYPE extra yields 0, and any value that matches none
     * of the named types falls to the "GP" default in downloadAppInfo.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            byte apptype = intent.getByteExtra("APP_TYPE", (byte) 0);
            syncApps(this, apptype);
            Log.d("Starting Service","Start");
        }
    }

    /**
     * Order matters here. The own-app sync runs first, so its Feat and AutoRecomTimeout values are
     * stored before isFeatureEnabled and isRecomDue read them. The Translations rows it writes are
     * also what loadAppIds reads when choosing which pictures to fetch.
     */
    public void syncApps(Context context, byte apptype) {
        this.updated = downloadAppInfo(context, AppDescription.getCurrentAppId(context), apptype, true);

        int a4uAppid = AppDescription.getCurrentAppId(context);
        
        downloadAppImages(context, a4uAppid, apptype);
        // Front entries live under the app id plus 4096, so the front app list is read from the
        // Translations row of this shifted id.
        int ipcAppid = a4uAppid + 4096;
        downloadFa4uImages(context, ipcAppid, apptype);

        if (isFeatureEnabled()) {
            if (Settings.isAnalyticsEnabled(getApplicationContext(), true)) {
                if (isRecomDue()) startRecomUpdate();
            }
        }

        // Only a changed own-app description triggers the broadcast; new pictures or data for
        // other apps never do.
        if (updated) {
            sendBroadcast(new Intent("a4u_config_updated"));
        }
    }

    /**
     * Sends the local Version (0 when unknown), and the server answers with result.type 1 when it
     * has newer data. With isMyself the app is identified by package name with myself=1 and parsed
     * by fromJson; otherwise it is identified by numeric appid with myself=0 and parsed by
     * fromJsonAlt. Returns true only when data was written. Any exception, including the
     * NullPointerException from a null response, is logged and gives false.
     */
    private boolean downloadAppInfo(Context context, int id, byte apptype, boolean isMyself) {
        int ver = A4UDatabase.getAppVersion(this, id);
        JSONParser jParser = new JSONParser();
        AppDescription myAppDescription = null;
        String appType = null;
        // Maps the store constant to the two-letter Platform code sent to the server; unknown
        // values fall back to "GP".
        switch (apptype) {
            case AppLibConfig.GOOGLE_PLAY_APP:
                appType = "GP";
                break;
            case AppLibConfig.SAMSUNG_APP:
                appType = "SA";
                break;
            case AppLibConfig.AMAZON_APP:
                appType = "AM";
                break;
            default:
                appType = "GP";
                break;
        }
        try {
            JSONObject json;
            if (isMyself)
                json = jParser.getJSONFromUrl("http://appserver.example/mobile/sync.php", new String[] {
                        "Package", "ver", "myself", "Platform"
                }, new String[] {
                        "" + context.getPackageName(), ver + "", 1 + "", appType
                });
            else
                json = jParser.getJSONFromUrl("http://appserver.example/mobile/sync.php", new String[] {
                        "appid", "ver", "myself", "Platform"
                }, new String[] {
                        id + "", ver + "", 0 + "", appType
                });
            if (json.getJSONObject("result").getInt("type") == 1) {
                JSONObject myapp = json.getJSONObject("app");
                if (isMyself)
                    myAppDescription = AppDescription.fromJson(myapp);
                else
                    myAppDescription = AppDescription.fromJsonAlt(myapp);
                A4UDatabase.execSql(context, myAppDescription.getDeleteSql());
                A4UDatabase.insertRow(context, "Apps", myAppDescription.toContentValues());

                // Features and advertisments only for myself
                if (isMyself) {
                    if (myapp != null) {
                        if (myapp.has("Feat")) {
                            // Feat is stored as sent. AutoRecomTimeout arrives in seconds and is
                            // stored in milliseconds, so 3600 becomes 3600000. When Feat arrives
                            // without a timeout, the timeout resets to 86400000 ms (24 hours), the
                            // same default that getAutoRecomTimeout uses.
                            int bitmask = myapp.getInt("Feat");
                            getPrefs().edit().putInt("Feat", bitmask).commit();
                            // Timeout:
                            if (myapp.has("AutoRecomTimeout")) {
                                long seconds = myapp.getLong("AutoRecomTimeout");
                                getPrefs().edit().putLong("AutoRecomTimeout", seconds * 1000).commit();
                            } else {
                                getPrefs().edit().putLong("AutoRecomTimeout", 86400000L).commit();
                            }
                        } 
                        // UpdateDelay is also converted from seconds to milliseconds. When it is
                        // absent, the previously stored value is kept.
                        if (myapp.has("UpdateDelay")) {
                            long delay = myapp.getLong("UpdateDelay");
                            getPrefs().edit().putLong("UpdateDelay", delay * 1000).commit();
                        }
                    }

                    
                    if (json.has("ads")) {
                        // When the response carries ads, all stored providers are deleted and
                        // replaced. A malformed entry is logged and skipped, and the remaining
                        // entries are still inserted.
                        A4UDatabase.execSql(context, "DELETE FROM Advertisments");
                        JSONArray ads = json.getJSONArray("ads");                        
                        for (int i = 0; i < ads.length(); i++) {
                            try {
                                AdProvider ad = new AdProvider(ads.getJSONObject(i));
                                A4UDatabase.insertRow(context,"Advertisments", ad.toContentValues());
                            } catch (JSONException e) {
                                Log.e("Ads", "Error encoding ads: " + e.getLocalizedMessage());
                            }
                        }
                    }
                }
                // Translations are first collected on the description, then its delete statement
                // runs before the new rows are inserted. When the response has no trans array, the
                // stored translations are left untouched.
                if (json.has("trans")) {
                    JSONArray trans = json.getJSONArray("trans");
                    for (int i = 0; i < trans.length(); i++) {
                        myAppDescription.addTranslation(trans.getJSONObject(i));
                    }
                    A4UDatabase.execSql(context, myAppDescription.deleteTranslationsSql());
                    ContentValues[] myTemp = myAppDescription.getTranslationValues();
                    if (myTemp != null) {
                        A4UDatabase.insertRows(context, "Translations", myTemp);
                    }
                }
                return true;
            } else {
                Log.d("Downloader ", "Nothing to update");
                return false;
            }
        } catch (Exception e) {
            Log.w("Downloader err", "Error durning download: " + e.getLocalizedMessage());
            return false;
        }
    }

    /**
     * Chooses which apps to refresh. It uses the APPSFORYOULIST preference when the feature bit is
     * set and that list is longer than two characters. Otherwise it uses the AppList from this
     * app's Translations row, found by loadAppIds in the device language, English or any language.
     */
    private void downloadAppImages(Context context, int myself, byte apptype) {
        int[] a4uAppIds = null;
        // Takes the first two characters of the locale upper-cased: "en_US" gives "EN", matching
        // the Lang values that loadAppIds compares with.
        String lang = context.getResources().getConfiguration().locale.toString().substring(0, 2).toUpperCase();
        if (isFeatureEnabled()) {
            String a4uAllowed = getPrefs().getString("APPSFORYOULIST", "");
            if (a4uAllowed.length() > 2) {
                a4uAppIds = AppDescription.parseHexList(a4uAllowed, myself);
            }
        }

        if (a4uAppIds == null || a4uAppIds.length == 0) {
            a4uAppIds = A4UDatabase.loadAppIds(context, myself, lang);
        } 

        if (a4uAppIds != null) {
            for (int id : a4uAppIds) {
                // Each listed app's description is refreshed before its picture is checked,
                // costing one sync request and one mtime request per app.
                downloadAppInfo(context, id, apptype, false);
                JSONParser j = new JSONParser();
                JSONObject json = j.getJSONFromUrl("http://appserver.example/imgs/mtime.php", new String[] {
                    "AppId"
                }, new String[] {
                    id + ""
                });
                // These defaults force a download whenever the server gives no usable mtime,
                // because localmtime 0 is always below Long.MAX_VALUE. With an mtime, the picture
                // is fetched when the cached file is missing or was last modified before that
                // mtime.
                long mtime = Long.MAX_VALUE;
                long localmtime = 0;
                if (json != null && json.has("mtime")) {
                    try {
                        mtime = json.getLong("mtime");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    File cacheDir=context.getDir("apps4u", Context.MODE_PRIVATE);
                    File picture=new File(cacheDir,"pic"+id);
                    if (picture.exists()) {
                        localmtime = picture.lastModified();
                    } 
                } 
                if (localmtime < mtime) {
                    Log.d("DownImg", "Downloadin");
                    // The AsyncTask is started and not awaited, so the loop goes on before the
                    // picture is written. Regular pictures are saved as PNG without scaling.
                    new ImageDownloader(context, "http://appserver.example/imgs/pic", Bitmap.CompressFormat.PNG, id).execute();
                } else {
                    Log.d("DownImg", "NOT");
                }
            }
        }
    }

    /**
     * Same mtime check as downloadAppImages, but for front pictures. The list comes from the
     * Translations row of id, which is already shifted by 4096. Each listed app's picture is
     * fetched under its own id plus 4096, so listed app 7 gives pic4103.
     */
    private void downloadFa4uImages(Context context, int id, byte apptype) {
        String lang = context.getResources().getConfiguration().locale.toString().substring(0, 2).toUpperCase();
        int[] a4uAppIds = A4UDatabase.loadAppIds(context, id, lang);
        if (a4uAppIds != null) {
            for (int a4uAppId : a4uAppIds) {
                downloadAppInfo(context, a4uAppId, apptype, false);
                int fa4uAppId = a4uAppId + 4096;
                JSONParser j = new JSONParser();
                JSONObject json = j.getJSONFromUrl("http://appserver.example/fa4u/mtime.php", new String[] {
                    "AppId"
                }, new String[] {
                    fa4uAppId + ""
                });
                long mtime = Long.MAX_VALUE;
                long localmtime = 0;
                if (json != null && json.has("mtime")) {
                    try {
                        mtime = json.getLong("mtime");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    File cacheDir=context.getDir("apps4u", Context.MODE_PRIVATE);
                    File picture=new File(cacheDir,"pic"+fa4uAppId);
                    if (picture.exists()) {
                        localmtime = picture.lastModified();
                    } 
                } 
                if (localmtime < mtime) {
                    Log.d("DownImg", "FA4U Downloadin");
                    // Using the five-argument constructor turns on screen-height scaling, and
                    // front pictures are stored as JPEG.
                    new ImageDownloader(context, "http://appserver.example/fa4u/pic", Bitmap.CompressFormat.JPEG, fa4uAppId, true).execute();
                } else {
                    Log.d("DownImg", "NOT");
                }
            }
        }
    }

    private SharedPreferences getPrefs() {
        if (prefs == null) {
            prefs = Settings.getPreferences(this);
        }
        return prefs;
    }
    
    private boolean isFeatureEnabled() {
        return (getPrefs().getInt("Feat", 14) & featBit) == featBit;
    }
    
    /**
     * Due when more time than the timeout has passed since LAST_RECOM_GENERATION. With no stored
     * time (0), the first check after the feature is enabled is always due.
     */
    private boolean isRecomDue() {
        if (isFeatureEnabled()) {
            return System.currentTimeMillis() - getPrefs().getLong("LAST_RECOM_GENERATION", 0) > getAutoRecomTimeout();
        } else {
            return false;
        }
    }
    
    private long getAutoRecomTimeout() {
        return getPrefs().getLong("AutoRecomTimeout", 86400000L);
    }

    /**
     * The timestamp is written before the service starts, so a sync within the timeout does not
     * start another update.
     */
    private void startRecomUpdate() {
        getPrefs().edit().putLong("LAST_RECOM_GENERATION", System.currentTimeMillis()).commit();
        Intent intent = new Intent(this, RecomUpdater.class);
        startService(intent);
    }
}
