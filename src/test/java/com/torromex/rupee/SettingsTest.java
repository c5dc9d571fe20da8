/*
 * Starts a game with Screens.start, opens the city settings dialog and flips each of the three
 * switches, checking that every click inverts it. It then closes and reopens the dialog to check
 * that the switches keep their new states, and that the matching preference keys hold the same
 * values. Last, it makes Robolectric fail any activity start that has nothing to handle it, taps
 * the mail button, and expects a toast that shows the common_error_wrong string.
 */
package com.torromex.rupee;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.Checkable;
import android.widget.TextView;

import com.torromex.rupee.host.GameDriver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The settings dialog: its switches, kept in preferences, and its mail button. One game start. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * The cast fails the test with a ClassCastException if the view is not a TextView.
     */
    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    /**
     * Reads the state through Checkable, so any checkable widget works.
     */
    private static boolean checked(GameDriver game, String id) {
        return ((Checkable) game.view(id)).isChecked();
    }

    @Test
    public void settingsSwitchesAreKeptAndTheMailButtonWithoutAMailAppSaysSo() throws Exception {
        GameDriver game = Screens.start();
        String[] switches = {"sound_switch", "music_switch", "vibration_switch"};
        game.click("layout_city_settings");
        // Each switch's state is recorded before its click, so the expected value is its negation
        // whatever the default was.
        boolean[] before = new boolean[switches.length];
        for (int i = 0; i < switches.length; i++) {
            before[i] = checked(game, switches[i]);
            game.click(switches[i]);
            assertEquals(!before[i], checked(game, switches[i]));
        }
        game.click("tappable_area");
        // Reopening the dialog makes the second loop read the switches as they are rebuilt, not as
        // they were left.
        game.click("layout_city_settings");
        for (int i = 0; i < switches.length; i++) assertEquals(!before[i], checked(game, switches[i]));
        SharedPreferences prefs = game.activity().getSharedPreferences("com.torromex.sound.prefs", Context.MODE_PRIVATE);
        // These keys are in the same order as the switches array, so index i pairs each switch
        // with its key.
        String[] keys = {"snd_enabled", "msc_enabled", "vbr_enabled"};
        for (int i = 0; i < keys.length; i++) assertEquals(!before[i], prefs.getBoolean(keys[i], true));

        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // With checkActivities on, Robolectric throws ActivityNotFoundException when startActivity
        // finds no matching activity, as on a device without a mail app; the finally turns it off
        // even if the click throws.
        app.checkActivities(true);
        try {
            game.click("mail_button");
        } finally {
            app.checkActivities(false);
        }
        // The message is read through R.id.text in the view of the most recent toast, so that
        // toast must carry a view with that id.
        assertEquals(game.activity().getString(R.string.common_error_wrong),
                text(ShadowToast.getLatestToast().getView().findViewById(R.id.text)));
    }
}
