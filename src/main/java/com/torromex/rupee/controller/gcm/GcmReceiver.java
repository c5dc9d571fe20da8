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
    // JobScheduler's id for GcmReceiverService's work; IntentService has 1000.
    private static final int JOB_ID = 1001;


    @Override
    public void onReceive(Context context, Intent intent) {

        Log.d(LOG_TAG, "Get intent " + intent.getAction());

        // An explicit component makes the work reach GcmReceiverService in this package,
        // whatever component the incoming broadcast named.
        ComponentName comp = new ComponentName(context.getPackageName(),
                GcmReceiverService.class.getName());

        // GcmReceiverService is a JobIntentService, which takes work only when it is enqueued.
        GcmReceiverService.enqueueWork(context, comp, JOB_ID, intent.setComponent(comp));

        // The result is set only after the service has been handed the intent.
        setResultCode(Activity.RESULT_OK);

    }
}
