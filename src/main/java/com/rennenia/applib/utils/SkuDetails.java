/*
 * Wraps one product's JSON description. The constructor parses the string once and keeps the raw
 * text for toString. It copies selected fields out with optString, so a missing key becomes an
 * empty string rather than an error; only the product id and price have getters.
 */
package com.rennenia.applib.utils;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {

    public static final String SKU_APPMO_FULL = "appmo_full";

    String sku;
    String json;
    String productId;
    String type;
    String price;
    String title;
    String description;

    /**
     * Throws JSONException when json is not a valid JSON object; the sku argument is stored as
     * given and not compared with productId.
     */
    public SkuDetails(String sku, String json) throws JSONException {
        this.sku = sku;
        this.json = json;

        JSONObject details = new JSONObject(this.json);
        productId = details.optString("productId");
        type = details.optString("type");
        price = details.optString("price");
        title = details.optString("title");
        description = details.optString("description");

    }

    public String getProductId(){
        return productId;
    }

    public String getPrice(){
        return price;
    }

    @Override
    public String toString() {
        return "SkuDetails:" + json;
    }
}
