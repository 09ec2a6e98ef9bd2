/*
 * Handles one activity's sign-in through a GoogleApiClient. onStart connects when connectOnStart
 * is on and the client is not yet connected. beginUserInitiatedSignIn connects in every case, and
 * onStop disconnects. Every attempt reports to the listener given to setup, using isConnected
 * right after connect returns. setup must therefore come before the first onStart for that result
 * to be heard.
 */
package com.rennenia.games.basegameutils;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;

/**
 * Play Games sign-in for one activity: it connects the GoogleApiClient on start when asked to, or
 * when the user asks, and tells its listener how the sign-in ended.
 */
public class GameHelper {

    public interface GameHelperListener {
        void onSignInFailed();

        void onSignInSucceeded();
    }

    private final GoogleApiClient apiClient = new GoogleApiClient();
    private GameHelperListener listener;
    /**
     * Defaults to true, so every onStart tries to sign in until setConnectOnStart(false) is
     * called.
     */
    private boolean connectOnStart = true;
    private boolean signingIn;
    private boolean debugLog;

    /**
     * @param clientFlags the services to sign in to; the client signs in to all of them at once
     */
    public GameHelper(Activity activity, int clientFlags) {
    }

    public void enableDebugLog(boolean enabled) {
        debugLog = enabled;
    }

    public void setConnectOnStart(boolean connectOnStart) {
        this.connectOnStart = connectOnStart;
    }

    public void setup(GameHelperListener listener) {
        this.listener = listener;
    }

    public GoogleApiClient getApiClient() {
        return apiClient;
    }

    public boolean isSignedIn() {
        // Signed-in state is read from the client each time and not cached here.
        return apiClient.isConnected();
    }

    public boolean isSigningIn() {
        return signingIn;
    }

    public void beginUserInitiatedSignIn() {
        connect();
    }

    public void onStart(Activity activity) {
        if (connectOnStart && !apiClient.isConnected()) {
            connect();
        }
    }

    public void onStop() {
        apiClient.disconnect();
    }

    /**
     * The client connects without a resolution screen, so no result is awaited here.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    private void connect() {
        signingIn = true;
        apiClient.connect();
        signingIn = false;
        if (debugLog) {
            Log.d("GameHelper", "Signed in: " + apiClient.isConnected());
        }
        // Without a listener the attempt still runs, but its outcome is only visible through
        // isSignedIn and the debug log.
        if (listener != null) {
            if (apiClient.isConnected()) {
                listener.onSignInSucceeded();
            } else {
                listener.onSignInFailed();
            }
        }
    }
}
