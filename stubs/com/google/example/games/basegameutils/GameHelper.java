// Stand-in for com.google.example.games.basegameutils.GameHelper, the Play Games "BaseGameUtils"
// sample helper (not served; its Games API is not served either). No Play Games sign-in service can be
// had: the client is a real GoogleApiClient (play-services-base) that is never connected, sign-in
// fails (onSignInFailed) and isSignedIn stays false, so the callers' declined path runs.
package com.google.example.games.basegameutils;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.GoogleApiClient;

public class GameHelper {
    public static final int CLIENT_GAMES = 0x01;

    private static final String TAG = "GameHelper";

    public interface GameHelperListener {
        void onSignInFailed();

        void onSignInSucceeded();
    }

    private final Activity activity;
    private final int requestedClients;
    private boolean debugLog;
    private GameHelperListener listener;
    private GoogleApiClient apiClient;

    public GameHelper(Activity activity, int clientsToUse) {
        this.activity = activity;
        this.requestedClients = clientsToUse;
    }

    public void enableDebugLog(boolean enabled) {
        debugLog = enabled;
    }

    public void setup(GameHelperListener listener) {
        if (apiClient != null) {
            throw new IllegalStateException("GameHelper: setup called twice");
        }
        this.listener = listener;
        apiClient = new GoogleApiClient.Builder(activity)
                .addApi(Auth.GOOGLE_SIGN_IN_API, GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN)
                .build();
        debug("setup, clients " + requestedClients);
    }

    public GoogleApiClient getApiClient() {
        return apiClient;
    }

    public boolean isSignedIn() {
        return apiClient != null && apiClient.isConnected();
    }

    /** No Play Games sign-in service here: the attempt fails at once. */
    public void beginUserInitiatedSignIn() {
        if (listener == null) {
            throw new IllegalStateException("GameHelper: call setup before signing in");
        }
        debug("sign-in: no Play Games service, failed");
        listener.onSignInFailed();
    }

    public void disconnect() {
        if (apiClient != null && apiClient.isConnected()) {
            apiClient.disconnect();
        }
        debug("disconnected");
    }

    /** No sign-in screen is ever started here, so no result is this helper's. */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        debug("onActivityResult " + requestCode + "/" + resultCode + ": no sign-in pending");
    }

    private void debug(String message) {
        if (debugLog) {
            Log.d(TAG, message);
        }
    }
}
