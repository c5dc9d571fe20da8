/*
 * Posts a notification described entirely by the received intent's extras. A partial wake lock is
 * held while onReceive runs. Text, small icon and large icon are required: if any is missing, the
 * method returns without notifying and releases the lock first. Title, ticker, id and defaults are
 * optional.
 */
package com.torromex.rupee.controller.receivers;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.util.Log;

import com.torromex.rupee.helpers.NotificationHelper;

/**
 * The Alarm receiver has the following structure.
 * <p/>
 * Check for null values -> Try to extract both the small icon and the large notification icon
 *
 */
public class AlarmReceiver extends BroadcastReceiver {

    public static final String CONTENT_LARGE_ICON_KEY = "large_icon";

    public static final String CONTENT_SMALL_ICON_KEY = "small_icon";

    public static final String CONTENT_TICKER_KEY = "ticker";

    public static final String CONTENT_DEFAULTS_KEY = "defaults";

    public static final String CONTENT_ID_KEY = "key";

    public static final String CONTENT_TITLE_KEY = "title";

    public static final String CONTENT_TEXT_KEY = "text";

    private static final String TAG = "AlarmReceiver";

    /**
     * Offset in milliseconds passed to the notification helper.
     */
    private static final long MILLISECOND_OFFSET = 500;

    /**
     * The lock is acquired before any extra is read, so each early return below has to release it
     * itself.
     */
    @SuppressLint("Wakelock")
    @Override
    public void onReceive(Context context, Intent intent) {
        // Acquire the lock
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);

        PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "");

        wl.acquire();

        Log.i(TAG, String.valueOf(intent.getStringExtra(CONTENT_TITLE_KEY)));

        String contentText = intent.getStringExtra(CONTENT_TEXT_KEY);

        if (contentText == null) {
            wl.release();
            return;
        }

        String contentTitle = intent.getStringExtra(CONTENT_TITLE_KEY);
        String contentTicker = intent.getStringExtra(CONTENT_TICKER_KEY);

        // Because the default is 0, a missing key and an explicit 0 are both treated as no icon.
        int smallIcon = intent.getIntExtra(CONTENT_SMALL_ICON_KEY, 0);

        if (smallIcon == 0) {
            wl.release();
            return;
        }

        int largeIcon = intent.getIntExtra(CONTENT_LARGE_ICON_KEY, 0);

        if (largeIcon == 0) {
            wl.release();
            return;
        }


        // Without these extras the notification id and defaults are both 0.
        int notificationId = intent.getIntExtra(CONTENT_ID_KEY, 0);

        int defaults = intent.getIntExtra(CONTENT_DEFAULTS_KEY, 0);


        // The strings go in the order text, ticker, title; ticker and title may still be null
        // here, since only the text was checked.
        NotificationHelper.notify(notificationId, context, intent, defaults, MILLISECOND_OFFSET,
                smallIcon,
                largeIcon,
                contentText,
                contentTicker,
                contentTitle);


        // Release the lock.
        wl.release();
    }

}
