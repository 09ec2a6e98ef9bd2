// Stand-in for the MoPub mediation adapter class and its extras builder, which builds an empty Bundle.
package com.mopub.mobileads.dfp.adapters;

import android.os.Bundle;

public class MoPubAdapter {

    public static class BundleBuilder {

        /**
         * This stub ignores the size, where the real builder puts it into the extras it builds.
         */
        public BundleBuilder setPrivacyIconSize(int size) {
            return this;
        }

        public Bundle build() {
            return new Bundle();
        }
    }
}
