// Stand-in for the Flurry analytics SDK: building the agent does nothing.
package com.flurry.android;

import android.content.Context;

public class FlurryAgent {

    public static class Builder {

        public Builder withLogEnabled(boolean enabled) {
            return this;
        }

        /**
         * Starts nothing here, unlike Flurry's build.
         */
        public void build(Context context, String apiKey) {
        }
    }
}
