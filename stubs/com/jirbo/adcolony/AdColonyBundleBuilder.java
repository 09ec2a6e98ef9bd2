// Stand-in for the AdColony mediation extras builder: builds an empty extras Bundle.
package com.jirbo.adcolony;

import android.os.Bundle;

public class AdColonyBundleBuilder {

    /**
     * This stub ignores the zone id, where the real builder stores it for build.
     */
    public static void setZoneId(String zoneId) {
    }

    public static Bundle build() {
        return new Bundle();
    }
}
