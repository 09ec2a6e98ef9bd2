/*
 * Two maps that IabHelper, in the same package, fills directly. The getters return null for an
 * unknown SKU, and the has-methods tell a missing entry apart from a stored one.
 */
package com.rennenia.applib.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * Owned purchases and SKU details, keyed by SKU, as queried from the store.
 */
public class Inventory {

    Map<String, SkuDetails> skuMap = new HashMap<String, SkuDetails>();
    Map<String, Purchase> purchaseMap = new HashMap<String, Purchase>();

    public SkuDetails getSkuDetails(String sku) {
        return skuMap.get(sku);
    }

    public Purchase getPurchase(String sku) {
        return purchaseMap.get(sku);
    }

    public boolean hasPurchase(String sku) {
        return purchaseMap.containsKey(sku);
    }

    public boolean hasDetails(String sku) {
        return skuMap.containsKey(sku);
    }
}
