/*
 * Holds one app's id, package and version parsed from JSON, plus the translations added for it,
 * and produces the ContentValues and delete statements for the Apps and Translations tables. It
 * also offers static helpers that pack small ints as three-digit hex and unpack such lists.
 */
package com.rennenia.applib.a4u;

import android.content.ContentValues;
import android.content.Context;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class AppDescription {
	private int appId;
	private String packageName;
	private String version;
	private ArrayList<Translation> translations;
	
	final private static String deleteTranslationsPrefix = "DELETE FROM Translations WHERE AppId=";

	private String deleteAppsSql(int appId, String pkg) {
		StringBuilder sb = new StringBuilder();
		// Builds e.g. DELETE FROM Apps WHERE AppId="3" OR Package="a""b"; for id 3 and package
		// a"b; a null package is written as the text null.
		sb.append("DELETE FROM Apps WHERE AppId=\"");
		sb.append(appId);
		sb.append("\" OR Package=\"");
		// quotes are doubled so the value cannot end the literal
		sb.append(pkg == null ? null : pkg.replace("\"", "\"\""));
		sb.append("\";");
		return sb.toString();
	}

	public static int[] parseHexList(String hexEnum, int exclude) {
		int[] ret = null;
		// Reads whole three-character hex groups and ignores any trailing extra characters. For
		// "00a1ff" with exclude 10, "00a" is 10 and dropped and "1ff" gives 511, so the result is
		// [511]. Null is returned when the string is under three characters or every value was
		// excluded; a non-hex group throws NumberFormatException.
		int sep = hexEnum.length() / 3;
		if (sep == 0) {
			return null;
		}
		ArrayList<Integer> ints = new ArrayList<Integer>();
		int start = 0;
		int end = 3;
		for (int i = 0; i < sep; ++i, start += 3, end += 3) {
			int res = Integer.parseInt(hexEnum.substring(start, end), 16);
			if (res != exclude)
				ints.add(res);
		}
		if (ints.size() > 0) {
			ret = new int[ints.size()];
			for (int i = 0; i < ret.length; ++i) {
				ret[i] = ints.get(i);
			}
		}
		return ret;
	}

	public static String toHex3(int value) {
		StringBuilder sb = new StringBuilder();
		sb.append(Integer.toHexString(value));
		// Left-pads to three digits: 5 gives "005" and 42 gives "02a"; values from 4096 up, or
		// negative ones, come out longer.
		if (sb.length() < 2) {
			sb.insert(0, "00");
		} else if (sb.length() < 3){
			sb.insert(0, '0');
		}
		return sb.toString();
	}

	public static int getCurrentAppId(Context ctx) {
		return A4UDatabase.getCurrentAppId(ctx);
	}

	private AppDescription(JSONObject json) throws JSONException {
		appId = json.getInt("AppId");
		packageName = json.getString("Package");
		version = json.getString("Version");
	}

	public static AppDescription fromJson(JSONObject json) throws JSONException {
		return new AppDescription(json);
	}
	
	public static AppDescription fromJsonAlt(JSONObject json) throws JSONException {
		return new AppDescription(json);
	}

	public void addTranslation(JSONObject json) throws JSONException {
		// The list is created lazily; a translation whose text fails the encoding step is logged
		// and skipped, while missing JSON keys throw.
		if (translations == null) translations = new ArrayList<Translation>();
		try {
			Translation tr = new Translation(json.getInt("AppId"),
											 json.getString("Lang"),
											 json.getString("Title"),
											 json.getString("Description"),
											 json.getString("AppList"));
			translations.add(tr);
		} catch (UnsupportedEncodingException exc) {
			Log.e("Translation", "Error encoding translation: " + exc.getLocalizedMessage());
		}
	}

	public String getDeleteSql() {
		return deleteAppsSql(appId, packageName);
	}

	public ContentValues toContentValues() {
		ContentValues ret = new ContentValues();

		ret.put("AppId", appId);
		ret.put("Package", packageName);
		ret.put("Version", version);

		return ret;
	}

	public String deleteTranslationsSql() {
		StringBuilder sb = new StringBuilder();
		sb.append(deleteTranslationsPrefix);
		sb.append('\"');
		sb.append(appId);
		sb.append("\" OR AppId=\"");
		// For appId 7 this yields DELETE FROM Translations WHERE AppId="7" OR AppId="4103";.
		sb.append(appId + 4096);
		sb.append("\";");
		return sb.toString();
	}

	public ContentValues[] getTranslationValues() {
		ContentValues[] ret = null;
		// Returns null, not an empty array, when no translation was added.
		if (translations != null && translations.size() > 0) {
			ret = new ContentValues[translations.size()];
			for (int i = 0; i < translations.size(); ++i) {
				ret[i] = translations.get(i).toContentValues();
			}
		}
		return ret;
	}
}
