/*
 * Parses a purchase's JSON once, in the constructor. Only malformed JSON throws; missing fields
 * become "" for productId and developerPayload.
 */
package com.rennenia.applib.utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One purchase as the store reports it; purchase state 0 means purchased.
 */
public class Purchase {

    String sku;
    int purchaseState;
    String developerPayload;

    public Purchase(String json) throws JSONException {
        JSONObject o = new JSONObject(json);
        sku = o.optString("productId");
        // The default -1 marks a missing state, so it cannot be mistaken for 0, which means
        // purchased.
        purchaseState = o.optInt("purchaseState", -1);
        developerPayload = o.optString("developerPayload");
    }

    public String getSku() {
        return sku;
    }

    public int getPurchaseState() {
        return purchaseState;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }
}
