// Stand-in for Google Analytics' Tracker: keeps every hit it is sent in memory instead of sending it.
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {

    public final List<Map<String, String>> hits = new ArrayList<Map<String, String>>();
    private String screenName;
    private String appVersion;

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    /**
     * The body is empty here; the real tracker turns advertising-id collection on or off.
     */
    public void enableAdvertisingIdCollection(boolean enabled) {
    }

    /**
     * Stores the hit with the screen name and app version set at the time it is sent.
     */
    public void send(Map<String, String> params) {
        Map<String, String> hit = new HashMap<String, String>(params);
        hit.put("screenName", screenName);
        hit.put("appVersion", appVersion);
        hits.add(hit);
    }
}
