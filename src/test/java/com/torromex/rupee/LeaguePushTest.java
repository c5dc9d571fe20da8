/*
 * Sends GCM receive broadcasts to the app and reads the notifications posted under
 * GcmReceiverService.NOTIFICATION_ID. A title that is not a league one, or no title, posts
 * nothing. A title holding PLU posts the up title and text, and one holding PLD posts the down
 * ones. The second post replaces the first, so one notification remains. A push without an icon
 * name still posts.
 */
package com.torromex.rupee;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.torromex.rupee.controller.gcm.GcmReceiverService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** A league push reaching GcmReceiver posts the league notification, its text chosen by PLU or PLD in the title. */
@RunWith(RobolectricTestRunner.class)
public class LeaguePushTest {

    @Test
    public void aLeaguePushPostsTheUpOrDownNotificationAndOtherPushesNone() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));

        push("Other news");
        push(null);
        // Neither push posted anything under the league notification id.
        assertNull(notifications.getNotification(GcmReceiverService.NOTIFICATION_ID));

        push("league_PLU_7");
        Notification up = notifications.getNotification(GcmReceiverService.NOTIFICATION_ID);
        assertEquals(app.getString(R.string.plu_k), shadowOf(up).getContentTitle().toString());
        assertEquals(app.getString(R.string.plu), shadowOf(up).getContentText().toString());

        push("league_PLD_3");
        Notification down = notifications.getNotification(GcmReceiverService.NOTIFICATION_ID);
        assertEquals(app.getString(R.string.pld_k), shadowOf(down).getContentTitle().toString());
        assertEquals(app.getString(R.string.pld), shadowOf(down).getContentText().toString());
        // Same id, so the down notification replaced the up one.
        assertEquals(1, notifications.size());

        // a push without an icon name gets the app's own
        push("league_PLU_7", null);
        assertEquals(app.getString(R.string.plu_k), shadowOf(notifications.getNotification(GcmReceiverService.NOTIFICATION_ID)).getContentTitle().toString());
    }

    /** A push message as GCM broadcasts it to the app. */
    private static void push(String title) {
        push(title, "league_icon");
    }

    private static void push(String title, String icon) {
        // The receive action, the app's package as category and target, and a sender id under
        // from.
        Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE")
                .addCategory("com.torromex.rupee")
                .setPackage("com.torromex.rupee")
                .putExtra("from", "000000000000");
        // Extras are left out when null, so the no-icon and no-title cases send no key at all.
        if (icon != null) message.putExtra("gcm.notification.icon", icon);
        if (title != null) message.putExtra("gcm.notification.title", title);
        // Idling the main looper lets the receiver run before the checks.
        RuntimeEnvironment.getApplication().sendOrderedBroadcast(message, null);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
