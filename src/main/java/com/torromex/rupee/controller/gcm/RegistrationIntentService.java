package com.torromex.rupee.controller.gcm;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.torromex.rupee.R;
import com.torromex.rupee.controller.core.ClickerCoreApplication;
import com.torromex.rupee.model.Manager;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

/**
 * Registers this install for push messages and hands the token to the game, the same way the
 * Firebase token service does. A failed registration is only logged; the next token refresh starts
 * this service again.
 */
public class RegistrationIntentService extends android.app.IntentService {
    private static final String TAG = RegistrationIntentService.class.getSimpleName();

    public RegistrationIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            InstanceID instanceID = InstanceID.getInstance(this);
            String token = instanceID.getToken(getString(R.string.gcm_sender_id),
                    GoogleCloudMessaging.INSTANCE_ID_SCOPE);
            Log.d(TAG, "Registered for push messages");

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ClickerCoreApplication.getContext());
            prefs.edit().putBoolean("need_sent_token_to_server", false).apply();
            Manager.updatePushToken(token);
        } catch (Exception e) {
            Log.e(TAG, "Push registration failed", e);
        }
    }
}
