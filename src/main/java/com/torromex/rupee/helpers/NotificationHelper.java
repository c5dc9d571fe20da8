/*
 * Posts a system notification built from a caller-supplied icon, picture, texts and timing, and
 * makes a tap open this app's launch activity. notify builds and posts it, and the two private
 * factories wrap intents as activity PendingIntents with request code 0, differing only in how
 * they treat a matching existing PendingIntent.
 */
package com.torromex.rupee.helpers;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.os.Build;

@SuppressWarnings("ALL")
public final class NotificationHelper {

    private NotificationHelper() {
        new AssertionError("Don't create NotificationHelper object");
    }

    public static void notify(int id, final Context context, final Intent intent, int flags, long offset, int icon, int pictureId, String contentText, String tickerText, String title) {
        PendingIntent pendingIntent = createPendingContent(context, intent);
        Resources res = context.getResources();
        Notification.Builder builder = new Notification.Builder(context);

        long when = System.currentTimeMillis();

        builder.setContentIntent(pendingIntent)
                .setSmallIcon(icon)
                .setLargeIcon(BitmapFactory.decodeResource(res, pictureId))
                .setTicker(tickerText)
                .setWhen(when + offset)
                .setAutoCancel(true)
                .setContentTitle(title)
                .setContentText(contentText);

        // Tapping opens the package's launch activity; this content intent replaces the one set in
        // the builder chain above.
        PendingIntent intentOpen = createPendingIntent(context, context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()));

        builder.setContentIntent(intentOpen);
        Notification notification = builder.build();

        // Assigned after build, so flags, a bitmask of Notification.DEFAULT_* values, overrides
        // whatever defaults the builder set.
        notification.defaults = flags;
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Posting with an id that is already showing replaces that notification.
        notificationManager.notify(id, notification);
    }

    /**
     * FLAG_IMMUTABLE exists only from API 23, hence the version check; FLAG_CANCEL_CURRENT cancels
     * a matching existing PendingIntent and creates a new one.
     */
    private static PendingIntent createPendingContent(Context context, Intent intent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_CANCEL_CURRENT);
        } else {
            return PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        }
    }

    /**
     * Same version split as above, but FLAG_UPDATE_CURRENT keeps a matching PendingIntent and
     * refreshes its extras.
     */
    private static PendingIntent createPendingIntent(Context context, Intent intent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            return PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
    }

}
