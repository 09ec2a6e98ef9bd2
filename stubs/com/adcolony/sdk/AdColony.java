// Stand-in for the AdColony SDK entry point: configuring it does nothing.
package com.adcolony.sdk;

import android.app.Activity;

public class AdColony {

    /**
     * Does nothing here, unlike AdColony's configure, which starts the SDK.
     */
    public static void configure(Activity activity, String appId, String zoneId) {
    }
}
