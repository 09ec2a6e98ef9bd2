/*
 * Pairs an app id with its score and a phrase-to-relevance concept map.
 */
package com.rennenia.applib.recom;

import java.util.HashMap;

public class AppRank {
    int appId;
    float score;
    HashMap<String, Float> concepts;

    public AppRank(int appId) {
        this.appId = appId;
        concepts = new HashMap<String, Float>();
    }
}
