/*
 * Holds one language's title, description and app list for an app, and converts them to
 * ContentValues keyed by column name.
 */
package com.rennenia.applib.a4u;

import android.content.ContentValues;

import java.io.UnsupportedEncodingException;

public class Translation {
	int appId;
	String lang;
	String title;
	String description;
	String appList;

	public Translation(int appId_, String lang_, String title_, String desc_, String applist_)
			throws UnsupportedEncodingException {
		appId = appId_;
		lang = lang_;
		// getBytes() encodes with the platform default charset and the bytes are decoded as UTF-8,
		// so the text comes through unchanged when that default is UTF-8.
		title = new String(title_.getBytes(), "UTF-8");
		description = new String(desc_.getBytes(), "UTF-8");
		appList = applist_;
	}

	public ContentValues toContentValues() {
		ContentValues ret = new ContentValues();

		ret.put("AppId", appId);
		ret.put("Lang", lang);
		ret.put("Title", title);
		ret.put("Description", description);
		ret.put("AppList", appList);

		return ret;
	}
}
