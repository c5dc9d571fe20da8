/*
 * Receives new push tokens from Firebase Messaging: it clears the need_sent_token_to_server
 * preference flag, then forwards the token to Manager.updatePushToken.
 */
package com.torromex.rupee.controller.firebase;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.torromex.rupee.controller.core.ClickerCoreApplication;
import com.torromex.rupee.model.Manager;
import com.google.firebase.messaging.FirebaseMessagingService;

public class ClickerFirebaseInstanceIDService extends FirebaseMessagingService {
    private static final String TAG = ClickerFirebaseInstanceIDService.class.getSimpleName();

    @Override
    public void onNewToken(String token) {
        Log.d(TAG, "Refreshed token");

        // Reads the preferences through the application context from ClickerCoreApplication; apply
        // updates them in memory at once and writes to disk in the background.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ClickerCoreApplication.getContext());
        prefs.edit().putBoolean("need_sent_token_to_server", false).apply();
        sendRegistrationToServer(token);
    }

    private void sendRegistrationToServer(String token) {
        Manager.updatePushToken(token);
    }
}
