/*
 * Holds one ad provider's settings, built either from a JSON object or from plain values, and
 * written out as ContentValues under the same four keys the JSON uses.
 */
package com.rennenia.applib.a4u;

import android.content.ContentValues;

import org.json.JSONException;
import org.json.JSONObject;

public class AdProvider {
	public String adProvider;
	public String adType;
	public String pubId;
	public long timeout;
	/**
	 * Each of the four keys must be present, or getString/getLong throws JSONException.
	 */
	public AdProvider(JSONObject a) throws JSONException {
		adProvider = a.getString("AdProvider");
		adType = a.getString("AdType");
		pubId = a.getString("PubId");
		timeout = a.getLong("timeout");
	}

	public AdProvider(String adprovider_, String adtype_, String pubid_, long timeout_) {
		adProvider = adprovider_;
		adType = adtype_;
		pubId = pubid_;
		timeout = timeout_;
	}

	public ContentValues toContentValues() {
		ContentValues ret = new ContentValues();

		ret.put("AdProvider", adProvider);
		ret.put("AdType",	adType);
		ret.put("PubId",		pubId);
		ret.put("timeout",	timeout);

		return ret;
	}
}
