// Stand-in for the InMobi SDK entry point: initializing it does nothing.
package com.inmobi.sdk;

import android.content.Context;

public class InMobiSdk {

    public static void init(Context context, String accountId) {
    }
}
