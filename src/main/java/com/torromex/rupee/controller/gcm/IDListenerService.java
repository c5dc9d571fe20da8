package com.torromex.rupee.controller.gcm;

import android.content.Context;
import android.content.Intent;

import com.torromex.rupee.controller.core.ClickerCoreApplication;
import com.google.android.gms.iid.InstanceIDListenerService;

/**
 * Restarts registration on token refresh. registrationGcm is static so other callers can start
 * registration the same way.
 */
public class IDListenerService extends InstanceIDListenerService {

    /**
     * Invoked when the instance ID token changes; registration is started again.
     */
    @Override
    public void onTokenRefresh() {

        // The application context is used to start the service, not this service instance.
        final Context context = ClickerCoreApplication.getContext();

        IDListenerService.registrationGcm(context);

    }

    public static void registrationGcm(final Context context) {
        // Start the registration service to obtain the new token.
        Intent intent = new Intent(context, RegistrationIntentService.class);
        context.startService(intent);
    }
}
