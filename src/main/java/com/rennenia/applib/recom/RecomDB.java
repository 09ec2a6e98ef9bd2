/*
 * Static helpers over the bundled recommendation database, each opening its own RecomDBHelper,
 * running its queries and closing the helper before returning, so no connection is shared between
 * calls. ExaAppPackages maps app ids to package names, ExaAppConcepts holds per-app concept
 * phrases, and UserConcepts holds phrases tied to packages on the user's side.
 */
package com.rennenia.applib.recom;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class RecomDB {

    public static int getLastUpdateId(Context context){
        RecomDBHelper dbHelper = new RecomDBHelper(context);
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT MAX(AppId) FROM ExaAppPackages;", null);
        cursor.moveToFirst();

        int ret = 0;
        // An aggregate query always returns one row, so this check is always true; on an empty
        // table MAX gives NULL, which getInt reads as 0.
        if(cursor.getCount() > 0) {
            ret = cursor.getInt(0);
        }
        cursor.close();
        dbHelper.close();
        db.close();
        return ret;
    }

    public static List<AppRank> getAppRanks(Context context){
        RecomDBHelper dbHelper = new RecomDBHelper(context);
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        List<AppRank> list = new LinkedList<AppRank>();

        String sql = "SELECT AppId FROM ExaAppPackages;";
        Cursor cursor = db.rawQuery(sql, null);

        while(cursor.moveToNext()) {
            AppRank item = new AppRank(cursor.getInt(0));
            // One extra query per app; because concepts is keyed by phrase, a phrase listed twice
            // for the same app keeps the last relevance read.
            Cursor concCursor = db.rawQuery("SELECT Phrase, Relevance FROM ExaAppConcepts WHERE AppId=" + item.appId, null);
            while(concCursor.moveToNext()) {
                item.concepts.put(concCursor.getString(0), concCursor.getFloat(1));
            }
            concCursor.close();
            list.add(item);
        }

        cursor.close();
        dbHelper.close();

        return list;
    }

    /**
     * A null array does nothing; each row is inserted on its own, and SQLiteDatabase.insert
     * reports a failed row by returning -1 rather than throwing.
     */
    public static void insertAll(Context context, String table, ContentValues values[]){
        if(values != null) {
            RecomDBHelper dbHelper = new RecomDBHelper(context);
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            for(ContentValues cv: values) {
                db.insert(table, null, cv);
            }
            dbHelper.close();
        }
    }

    public static HashMap<String, Float> getConceptWeights(Context context, List<String> userApps){
        RecomDBHelper dbHelper = new RecomDBHelper(context);
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        HashMap<String, Float> map = new HashMap<String, Float>();

        // Relevances are summed per phrase across all given packages, e.g. "puzzle" at 0.5 for one
        // package and 0.25 for another yields 0.75; an empty list yields an empty map.
        for(String appPackage: userApps){
            Cursor cursor = db.rawQuery("SELECT Phrase, Relevance FROM UserConcepts WHERE AppPackage=?", new String[]{appPackage});
            while(cursor.moveToNext()){
                Float currRek = map.get(cursor.getString(0));
                if(currRek == null) {
                    currRek = cursor.getFloat(1);
                }else{
                    currRek += cursor.getFloat(1);
                }
                map.put(cursor.getString(0), currRek);
            }
            cursor.close();
        }

        dbHelper.close();
        return map;
    }

    public static List<String> getDownloadedPackages(Context context){
        RecomDBHelper dbHelper = new RecomDBHelper(context);
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        // GROUP BY returns each package in UserConcepts once.
        Cursor cursor = db.rawQuery("SELECT AppPackage FROM UserConcepts GROUP BY AppPackage", null);
        List<String> list = new LinkedList();
        while(cursor.moveToNext()){
            list.add(cursor.getString(0));
        }
        cursor.close();
        dbHelper.close();
        return list;
    }

    public static String getAppPackage(Context context, int appId){
        RecomDBHelper dbHelper = new RecomDBHelper(context);
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String query = "SELECT AppPackage FROM ExaAppPackages WHERE AppId=" + appId + ";";
        Cursor cursor = db.rawQuery(query, null);

        // Precondition: appId must exist in ExaAppPackages, as the first row is read without
        // checking the count.
        cursor.moveToFirst();
        String ret = cursor.getString(0);
        cursor.close();
        dbHelper.close();

        return ret;
    }
}
