// Stand-in for Google Play services' GoogleApiClient sign-in connection: connecting always succeeds.
package com.google.android.gms.common.api;

public class GoogleApiClient {

    private boolean connected;

    public void connect() {
        // This stub connects at once; the real connect is asynchronous and reports back through
        // callbacks.
        connected = true;
    }

    public void disconnect() {
        connected = false;
    }

    public boolean isConnected() {
        return connected;
    }
}
