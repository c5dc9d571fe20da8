/*
 * Turns push messages forwarded by GcmReceiver into local league notifications. onHandleWork acts
 * only when the intent has extras and GoogleCloudMessaging classifies it as a regular message.
 * sendNotification then reads the title key and picks league-up or league-down by a substring in
 * it. Both notify paths take only the large icon from the message, resolved through getIconId;
 * every other text comes from app resources. Both post under the same NOTIFICATION_ID.
 */
package com.torromex.rupee.controller.gcm;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.torromex.rupee.R;
import com.torromex.rupee.controller.core.ClickerCoreApplication;
import com.torromex.rupee.controller.core.IntentService;
import com.torromex.rupee.helpers.NotificationHelper;
import com.google.android.gms.gcm.GoogleCloudMessaging;

/**
 * Handles intents forwarded by GcmReceiver. Every path must reach completeWakefulIntent, which
 * releases a wake lock taken by startWakefulService (work that GcmReceiver enqueues holds none).
 */
public class GcmReceiverService extends IntentService {

    /**
     * Used for both the league-up and the league-down notification.
     */
    public static final int NOTIFICATION_ID = 100;

    public static final String TAG = "GCM Intent";


    @Override
    protected void onHandleWork(Intent intent) {

        Bundle extras = intent.getExtras();

        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);

        String messageType = gcm.getMessageType(intent);


        if (!extras.isEmpty()) {

            if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {

                // Only regular messages are handled; other message types are ignored.

                sendNotification(intent);

                Log.i(TAG, "Received: " + extras.toString());
            }
        }

        // Runs for every intent, handled or ignored, so a wake lock held since a wakeful start is
        // always released.
        GcmReceiver.completeWakefulIntent(intent);
    }

    /**
     * A message with no title posts nothing. "PLU" is tested first, so a title containing both
     * "PLU" and "PLD" gives league-up, and one containing neither posts nothing.
     */
    private void sendNotification(Intent intent) {

        Bundle extras = intent.getExtras();

        String messageKey = extras.getString("gcm.notification.title");

        if (messageKey == null) {
            return;
        }


        if (messageKey.contains("PLU")) {
            notifyLeagueUp(intent, extras);
        } else if (messageKey.contains("PLD")) {
            notifyLeagueDown(intent, extras);
        }

    }

    private void notifyLeagueUp(Intent intent, Bundle extras) {

        Context context = ClickerCoreApplication.getContext();
        int largeIconId = getIconId(context, extras.getString("gcm.notification.icon"));

        // 5 and 500L sit in the slots where AlarmReceiver passes its defaults and its millisecond
        // offset.
        NotificationHelper.notify(
                NOTIFICATION_ID,
                ClickerCoreApplication.getContext(),
                intent,
                5,
                500L,
                R.drawable.ic_stat_icon,
                largeIconId,
                context.getString(R.string.plu),
                context.getString(R.string.app_name),
                context.getString(R.string.plu_k)
        );
    }

    private void notifyLeagueDown(Intent intent, Bundle extras) {

        Context context = ClickerCoreApplication.getContext();
        int largeIconId = getIconId(context, extras.getString("gcm.notification.icon"));


        // Identical to notifyLeagueUp except for the pld and pld_k strings.
        NotificationHelper.notify(
                NOTIFICATION_ID,
                ClickerCoreApplication.getContext(),
                intent,
                5,
                500L,
                R.drawable.ic_stat_icon,
                largeIconId,
                context.getString(R.string.pld),
                context.getString(R.string.app_name),
                context.getString(R.string.pld_k)
        );


    }

    /**
     * A missing icon name gives the launcher mipmap. So does a name with no drawable of that name
     * in this package, for which getIdentifier returns 0; e.g. "unknown_icon" resolves to 0 and
     * falls back.
     */
    private int getIconId(Context context, String iconName) {

        if (iconName == null) {
            return R.mipmap.ic_launcher;
        }
        int resId = context.getResources().getIdentifier(iconName, "drawable", context.getPackageName());
        if (resId == 0) {
            return R.mipmap.ic_launcher;
        }
        else {
            return resId;
        }

    }
}
