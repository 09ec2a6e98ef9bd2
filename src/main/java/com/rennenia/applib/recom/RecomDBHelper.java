/*
 * Opens the exawords.sqlite database shipped as an asset, schema version 1, default cursor
 * factory.
 */
package com.rennenia.applib.recom;

import android.content.Context;

import com.readystatesoftware.sqliteasset.SQLiteAssetHelper;

public class RecomDBHelper extends SQLiteAssetHelper {
    public RecomDBHelper(Context context){
        super(context, "exawords.sqlite", null, 1);
    }
}
