/*
 * Static helpers over the SQLite database opened through DBHelper, plus the picture files cached
 * under the private "apps4u" directory. Every method opens its own DBHelper, runs raw queries or
 * inserts, and closes the helper before returning, so no connection or cursor is shared between
 * calls. Apps maps an AppId to its Package and Version. Translations holds per-language Title,
 * Description and AppList rows for an AppId. Advertisments holds ad providers by AdType, and
 * ActionsReports collects action rows until they are cleared. Loaders return null, 0 or a shorter
 * list when a row or picture is missing.
 */
package com.rennenia.applib.a4u;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.rennenia.applib.db.DBHelper;
import com.rennenia.applib.fa4u.FrontApp4You;
import com.rennenia.applib.logic.AppLibConfig;
import com.rennenia.applib.recom.Action;

import java.io.File;
import java.util.ArrayList;

public class A4UDatabase {

    
    /**
     * Builds an App4You from three sources. The Package column, combined with the type, gives the
     * store URI. A Translations row gives the title and description, and the cached file
     * pic<AppId> gives the bitmap. Returns null when the Apps row, every translation row or the
     * picture file is missing, or when the picture cannot be decoded.
     */
    @SuppressLint("DefaultLocale")
    public static App4You loadApp(Context context, int AppId, byte type, String lang) {
        DBHelper dbw = new DBHelper(context);
        SQLiteDatabase db = dbw.getWritableDatabase();
        App4You ret = null;
        Cursor packageCursor = db.rawQuery("SELECT Package FROM Apps WHERE AppId=\"" + AppId + "\";", null);
        packageCursor.moveToFirst();
        String url;
        String title = "";
        String Description = "";
        if (packageCursor.getCount() > 0) {
            // type 1: Samsung Apps store, otherwise Google Play
            if (type == AppLibConfig.SAMSUNG_APP) {
                url = "samsungapps://ProductDetail/" + packageCursor.getString(0);
            } else {
                url = "market://details?id=" + packageCursor.getString(0);
            }
            // The package text has already been copied into url, so the cursor can be closed
            // before the translation query runs.
            packageCursor.close();
            Cursor transCursor = db.rawQuery("SELECT Lang, Title, Description FROM Translations WHERE AppId=\"" + AppId + "\";", null);
            transCursor.moveToFirst();
            if (transCursor.getCount() > 0) {
                // Only the first two letters, upper-cased, are used, and contains() does the
                // matching: for lang "de_DE" the key is "DE", and any Lang value containing "DE"
                // matches. A lang shorter than two characters makes substring throw
                // StringIndexOutOfBoundsException.
                lang = lang.toUpperCase().substring(0, 2);
                do {
                    if (transCursor.getString(0).contains(lang)) {
                        title = transCursor.getString(1);
                        Description = transCursor.getString(2);
                        break;
                    }
                } while (transCursor.moveToNext());
                // An empty title means no row matched the requested language, so the rows are
                // scanned again for English. A matched translation whose title is itself empty
                // also falls through to this scan.
                if (title.equals("")) {
                    transCursor.moveToFirst();
                    do {
                        if (transCursor.getString(0).contains("EN")) {
                            title = transCursor.getString(1);
                            Description = transCursor.getString(2);
                            break;
                        }
                    } while (transCursor.moveToNext());
                }
                // Last resort: the first translation row is taken whatever its language, so once
                // any row exists its texts are used.
                if (title.equals("")) {
                    transCursor.moveToFirst();
                    title = transCursor.getString(1);
                    Description = transCursor.getString(2);
                }
                transCursor.close();
                dbw.close();
                // The picture must already be cached as pic<AppId> in the private apps4u
                // directory, where ImageDownloader writes it. Without that file no App4You is
                // built, even though texts were found.
                File cacheDir=context.getDir("apps4u", Context.MODE_PRIVATE);
                File imgFile = new File(cacheDir, "pic" + AppId);
                if (!imgFile.exists()) {
                    dbw.close();
                    return null;
                } else {
                    Bitmap pic;
                    try {
                        // decodeFile returns null for a file that is not a decodable image, and
                        // that case is handled like a missing picture.
                        pic = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
                        if (pic == null) {
                            return null;
                        }
                    } catch (Exception e) {
                        Log.d("FACTORY ERR", "" + e.getMessage());
                        e.printStackTrace();
                        dbw.close();
                        return null;
                    }
                    ret = new App4You(title, Description, url, pic);
                    dbw.close();
                }
            } else {
                transCursor.close();
                dbw.close();
                ret = null;
            }

        } else {
            packageCursor.close();
            dbw.close();
        }
        return ret;
    }

    /**
     * Loads a front entry whose id is the base app id plus 4096. For AppId 4100 the Package comes
     * from Apps row 4, but the Description and the picture pic4100 are read under 4100 itself.
     * Returns null when either row or the picture file is missing. No title is read.
     */
    public static FrontApp4You loadFrontApp(Context context, int AppId) {
        FrontApp4You ret = null;
        DBHelper dbw = new DBHelper(context);
        SQLiteDatabase db = dbw.getReadableDatabase();
        // front app ids are offset by 4096 from the id of their app
        Cursor packageCursor = db.rawQuery("SELECT Package FROM Apps WHERE AppId=\"" + (AppId - 4096) + "\";", null);
        packageCursor.moveToFirst();
        if (packageCursor.getCount() > 0) {
            String packageName = packageCursor.getString(0);
            packageCursor.close();
            Cursor transCursor = db.rawQuery("SELECT Description FROM Translations WHERE AppId=\"" + AppId + "\";", null);
            transCursor.moveToFirst();
            if (transCursor.getCount() > 0) {
                String Description = transCursor.getString(0);
                transCursor.close();
                dbw.close();
                File cacheDir=context.getDir("apps4u", Context.MODE_PRIVATE);
                File imgFile = new File(cacheDir, "pic" + AppId);
                if (imgFile.exists()) {
                    Bitmap pic;
                    try {
                        pic = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
                    } catch (Exception e) {
                        Log.d("FACTORY ERR", "" + e.getMessage());
                        e.printStackTrace();
                        dbw.close();
                        return null;
                    }
                    ret = new FrontApp4You(packageName, Description, pic);
                } 
            } else {
                transCursor.close();
                dbw.close();
            }
        } else {
            packageCursor.close();
            dbw.close();
        }
        return ret;
    }
    
    /**
     * Looks up this application's own package in Apps and returns 0 when the package has no row
     * yet.
     */
    public static int getCurrentAppId(Context context) {
        int ret = 0;
        String packageName = context.getPackageName();
        DBHelper dbw = new DBHelper(context);
        SQLiteDatabase db = dbw.getWritableDatabase();
        Cursor cursor = db.rawQuery("SELECT AppId FROM Apps WHERE Package=\"" + packageName + "\";",null);
        cursor.moveToFirst();
        if (cursor.getCount() > 0) {
             ret = cursor.getInt(0);
        }
        cursor.close();
        dbw.close();
        return ret;
    }
    
    /**
     * Same lookup for any package, with pkg bound as a query argument instead of written into the
     * SQL. String.valueOf turns a null pkg into the text "null".
     */
    public static int getAppIdByPackage(Context context, String pkg) {
        int ret = 0;
        DBHelper dbw = new DBHelper(context);
        SQLiteDatabase db = dbw.getWritableDatabase();
        Cursor cursor = db.rawQuery("SELECT AppId FROM Apps WHERE Package=?;", new String[] { String.valueOf(pkg) });
        cursor.moveToFirst();
        if (cursor.getCount() > 0) {
             ret = cursor.getInt(0);
        }
        cursor.close();
        dbw.close();
        return ret;
    }
    
    /**
     * Runs one query per id and skips ids without an Apps row. The result can therefore be shorter
     * than ids, and its indexes need not line up with them. An empty ids array gives an empty
     * list.
     */
    public static ArrayList<String> getPackageNames(Context context, int[] ids) {
        DBHelper dbw = new DBHelper(context);
        SQLiteDatabase db = dbw.getReadableDatabase();
        ArrayList<String> ret = new ArrayList<String>();
        for (int i : ids) {
            Cursor cursor = db.rawQuery("SELECT Package FROM Apps WHERE AppId=\"" + i + "\";",null);
            cursor.moveToFirst();
            if (cursor.getCount() > 0) {
                ret.add(cursor.getString(0));
            }
            cursor.close();
        }
        dbw.close();
        return ret;
    }
    
    /**
     * Returns one AdProvider per Advertisments row of type "BA", in cursor order, each built from
     * its provider, PubId and timeout. Returns null, not an empty array, when there are none.
     */
    public static AdProvider[] getBannerProviders(Context context) {
        AdProvider[] ret = null;
        DBHelper dbw = new DBHelper(context);
        SQLiteDatabase db = dbw.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT AdProvider, PubId, timeout FROM Advertisments WHERE AdType=\"BA\";", null);
        cursor.moveToFirst();
        if (cursor.getCount() > 0) {
            ret = new AdProvider[cursor.getCount()];
            int index = 0;
            // The array was sized from getCount(), so walking until isAfterLast fills every slot
            // exactly once.
            while (!cursor.isAfterLast()) {
                ret[index] = new AdProvider(cursor.getString(0),"BA",cursor.getString(1), cursor.getLong(2));
                cursor.moveToNext();
                index++;
            }
        }
        cursor.close();
        dbw.close();
        return ret;
    }
    
    /**
     * Same as getBannerProviders, for rows of type "IN"; returns null when none exist.
     */
    public static AdProvider[] getInterstitialProviders(Context context) {
        AdProvider[] ret = null;
        DBHelper dbw = new DBHelper(context);
        SQLiteDatabase db = dbw.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT AdProvider, PubId, timeout FROM Advertisments WHERE AdType=\"IN\";", null);
        cursor.moveToFirst();
        if (cursor.getCount() > 0) {
            ret = new AdProvider[cursor.getCount()];
            int index = 0;
            while (!cursor.isAfterLast()) {
                ret[index] = new AdProvider(cursor.getString(0),"IN",cursor.getString(1), cursor.getLong(2));
                cursor.moveToNext();
                index++;
            }
        }
        cursor.close();
        dbw.close();
        return ret;
    }
    
    /**
     * True only when the list is non-empty and every id has both a non-zero Version in Apps and a
     * cached pic<id> file. Returns false at the first id that lacks either, and for a null or
     * empty list. Each id reopens the database through getAppVersion.
     */
    public static boolean hasAllImages(Context context, int[] appIdList){
        boolean ret = false;
        if (appIdList != null && appIdList.length != 0) {
            for (int id : appIdList) {
                if (getAppVersion(context, id) != 0) {
                    File cacheDir=context.getDir("apps4u", Context.MODE_PRIVATE);
                    File icon=new File(cacheDir , "pic" + id);
                    if (!icon.exists()){
                        return ret;
                    }
                } else {
                    return ret;
                }
            }
            ret = true;
        }
        return ret;
    }

    /**
     * Reads the app list of the given app, preferring the given language, then English, then any translation.
     */
    public static int[] loadAppIds(Context context, int excludeAppId, String lang) {
        int[] ret = null;
        DBHelper dbw = new DBHelper(context);
        SQLiteDatabase db = dbw.getWritableDatabase();
        // First try: the Translations row of excludeAppId whose Lang equals lang exactly, with no
        // substring matching as in loadApp. Its AppList is passed to AppDescription.parseHexList
        // together with excludeAppId.
        Cursor cursor =db.rawQuery(buildTranslationQueryForLang(excludeAppId, lang),null);
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            String appList = cursor.getString(0);
            // A matching row with a null AppList leaves ret null. The English and any-language
            // queries run only when the previous query returned no row at all.
            if (appList != null) {
                ret = AppDescription.parseHexList(appList, excludeAppId);
            }
        } else {
            cursor.close();
            cursor=db.rawQuery(buildTranslationQueryForLang(excludeAppId, "EN"),null);
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                String appList = cursor.getString(0);
                if (appList != null) {
                    ret = AppDescription.parseHexList(appList, excludeAppId);
                }
            } else {
                cursor.close();
                // Final fallback: the first row the cursor returns for this AppId, regardless of
                // language.
                cursor=db.rawQuery(buildTranslationQuery(excludeAppId),null);
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    String appList = cursor.getString(0);
                    if (appList != null) {
                        ret = AppDescription.parseHexList(appList, excludeAppId);
                    }
                }
            }
        }
        cursor.close();
        dbw.close();
        return ret;
    }
    
    /**
     * Reads Version from the app's Apps row and returns 0 when the row is absent. hasAllImages
     * treats 0 as not synced, and the downloader sends it as the local version.
     */
    public static int getAppVersion(Context context, int id) {
        int ret = 0;
        DBHelper dbw = new DBHelper(context);
        SQLiteDatabase db = dbw.getWritableDatabase();
        Cursor cursor =db.rawQuery(buildVersionQuery(id),null);
        if (cursor.getCount()>0) {
            cursor.moveToFirst();
            ret = cursor.getInt(0);
        }
        cursor.close();
        dbw.close();
        return ret;
    }
    
    /**
     * Opens and closes a helper for the single row. insertRows keeps one connection open for a
     * whole array.
     */
    public static void insertRow(Context context, String table, ContentValues data) {
        DBHelper dbw = new DBHelper(context);
        SQLiteDatabase db = dbw.getWritableDatabase();
        db.insert(table, null, data);
        dbw.close();
    }
    
    /**
     * A null array is ignored without opening the database. Otherwise rows are inserted one by
     * one, in array order.
     */
    public static void insertRows(Context context, String table, ContentValues[] data) {
        if (data != null) {
            DBHelper dbw = new DBHelper(context);
            SQLiteDatabase db = dbw.getWritableDatabase();
            for (ContentValues row : data)
                db.insert(table,null, row);
            dbw.close();
        }
    }
    
    /**
     * Appends one row to ActionsReports. Rows accumulate until clearActionReports deletes them
     * all.
     */
    public static void insertActionReport(Context context, int method, String actionDesc, String packageName) {
        ContentValues row = new ContentValues();
        row.put("Method", method);
        row.put("Action", actionDesc);
        row.put("Package", packageName);
        insertRow(context, "ActionsReports", row);
    }
    
    /**
     * Returns every stored report, in cursor order, as Action objects built from Method, Action
     * and Package. Returns null when the table is empty.
     */
    public static Action[] getActionReports(Context context) {
        Action[] ret=null;
        DBHelper dbw = new DBHelper(context);
        SQLiteDatabase db = dbw.getReadableDatabase();
        Cursor c = db.rawQuery("SELECT Method, Action, Package FROM ActionsReports", null);
        c.moveToFirst();
        if (c.getCount() > 0) {
            ret = new Action[c.getCount()];
            for (int i=0; i < ret.length; i++){
                ret[i] = new Action(c.getInt(0),c.getString(1),c.getString(2));
                c.moveToNext();
            }
        }
        c.close();
        dbw.close();
        return ret;
    }
        
    public static void clearActionReports(Context context) {
        DBHelper dbw = new DBHelper(context);
        SQLiteDatabase db = dbw.getWritableDatabase();
        db.execSQL("delete from ActionsReports");
        dbw.close();
    }
    
    /**
     * Runs one statement that returns no rows. The downloader uses it for the DELETE statements
     * that run before rows are inserted again.
     */
    public static void execSql(Context context, String sql) {
        DBHelper dbw = new DBHelper(context);
        SQLiteDatabase db = dbw.getWritableDatabase();
        db.execSQL(sql);
        dbw.close();
    }
    
    public static String buildVersionQuery(int appId){
        return "SELECT Version FROM Apps WHERE AppId=\"" + appId + "\";";
    }

    /**
     * Both translation queries select AppList as column 0, which is what loadAppIds reads. The
     * Lang column is selected but never read.
     */
    public static String buildTranslationQuery(int excludeAppId) {
        return "SELECT AppList, Lang FROM Translations WHERE AppId=\"" + excludeAppId + "\";";
    }

    public static String buildTranslationQueryForLang(int excludeAppId, String lang) {
        return "SELECT AppList, Lang FROM Translations WHERE AppId=\"" + excludeAppId + "\" AND Lang=\"" + lang +"\";";
    }
}
