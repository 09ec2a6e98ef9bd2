// Stand-in for the Google Mobile Ads AdRequest: a request that carries nothing the stand-in ads use.
package com.google.android.gms.ads;

import android.os.Bundle;

public class AdRequest {

    public static final String DEVICE_ID_EMULATOR = "emulator";
    public static final int ERROR_CODE_NO_FILL = 1;

    /**
     * Both adders drop their arguments, which the real Builder stores.
     */
    public static class Builder {

        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public Builder addNetworkExtrasBundle(Class<?> adapterClass, Bundle extras) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
