// Stand-in for the obfuscated Chartboost mediation extras builder: builds an empty extras Bundle.
package com.google.ads.mediation.chartboost;

import android.os.Bundle;

public class b {

    public Bundle a() {
        return new Bundle();
    }
}
