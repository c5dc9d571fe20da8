package com.torromex.rupee.controller.gcm;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.legacy.content.WakefulBroadcastReceiver;

/**
 * Forwards incoming GCM broadcasts to {@link GcmReceiverService} while keeping the device awake.
 */
public class GcmReceiver extends WakefulBroadcastReceiver {

    private static final String LOG_TAG = "GcmReceiver";


    @Override
    public void onReceive(Context context, Intent intent) {

        Log.d(LOG_TAG, "Get intent " + intent.getAction());

        // An explicit component makes the wakeful start reach GcmReceiverService in this package,
        // whatever component the incoming broadcast named.
        ComponentName comp = new ComponentName(context.getPackageName(),
                GcmReceiverService.class.getName());

        // Start the service, keeping the device awake while it is launching.
        startWakefulService(context, intent.setComponent(comp));

        // The result is set only after the service has been handed the intent.
        setResultCode(Activity.RESULT_OK);

    }
}
