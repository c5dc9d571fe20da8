/*
 * Tests Common's static helpers. An event from sendIntent reaches a receiver subscribed to that
 * action name, with its extras, and stops arriving once the receiver is unsubscribed.
 * coolDoubleValueStringWithFormat scales by thousands with K, M and B suffixes and cuts extra
 * digits. parseCoolDoubleString reads those strings back and gives 0 for malformed or null text.
 */
package com.torromex.rupee;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.torromex.rupee.model.People;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Common: the event bus through IntentService, and the big-number strings. */
@RunWith(RobolectricTestRunner.class)
public class CommonTest {

    @Test
    public void anEventReachesItsSubscriberThroughIntentServiceUntilUnsubscribed() {
        List<Intent> received = new ArrayList<>();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        };
        Common.subscribeToIntent("test_event", receiver);
        Bundle extras = new Bundle();
        extras.putInt("reward", 7);
        Common.sendIntent("test_event", extras);
        // An action nobody subscribed to; it must not reach the receiver.
        Common.sendIntent("other_event");
        // Idling the main looper runs the queued deliveries before the counts are checked.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, received.size());
        assertEquals("test_event", received.get(0).getAction());
        assertEquals(7, received.get(0).getIntExtra("reward", 0));

        Common.unsubcribeFromIntent(receiver);
        Common.sendIntent("test_event", extras);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, received.size());
    }

    @Test
    public void amountsStepBySuffixEveryThousandAndAreCutNotRounded() {
        assertEquals("999.00", Common.coolDoubleValueStringWithFormat(999, "##0.00"));
        assertEquals("1.00K", Common.coolDoubleValueStringWithFormat(1000, "##0.00"));
        // 1999.99 is 1.99999K, shown as 1.99K: the extra digits are cut, where rounding would give
        // 2.00K.
        assertEquals("1.99K", Common.coolDoubleValueStringWithFormat(1999.99, "##0.00"));
        // 12 345 678 is 12.345678M, cut to 12.34M.
        assertEquals("12.34M", Common.coolDoubleValueStringWithFormat(12_345_678, "##0.00"));
        assertEquals("5.00B", Common.coolDoubleValueStringWithFormat(5e9, "##0.00"));
        assertEquals("+1.5K ", Common.coolDoubleValueStringWithFormat(1500, "+#.# "));
        // The main people format writes 1200 as "1 200" with a space, not as 1.20K; at a million
        // it switches to the suffix.
        assertEquals("1 200", Common.coolPeopleStringMainFormat(new People(1200)));
        assertEquals("1.23M", Common.coolPeopleStringMainFormat(new People(1_234_567)));
    }

    @Test
    public void parsingReadsBackWhatFormattingWroteAndMalformedGivesZero() {
        for (double value : new double[]{0.5, 999, 1500, 2_250_000, 7.5e12}) {
            String text = Common.coolDoubleValueStringWithFormat(value, "##0.00");
            // The 1% tolerance covers the digits lost by cutting; for example, 2 250 000 prints as
            // 2.25M and reads back exactly, and 1500 prints as 1.50K.
            assertEquals(text, value, Common.parseCoolDoubleString(text), value * 1e-2);
        }
        assertEquals(1200, Common.parseCoolDoubleString("1 200"), 0);
        // The suffix may follow a space and be lower case.
        assertEquals(2250, Common.parseCoolDoubleString("2.25 k"), 0);
        // An unknown suffix makes the whole text read as 0.
        assertEquals(0, Common.parseCoolDoubleString("12Zz"), 0);
        assertEquals(0, Common.parseCoolDoubleString("abc"), 0);
        assertEquals(0, Common.parseCoolDoubleString(null), 0);
    }
}
