/*
 * Checks back presses on one started game. The first back closes an open shop panel without
 * showing a dialog. The next one on the main screen shows an alert with back_press_message, whose
 * negative button keeps the activity. Its positive button finishes the activity and leaves no
 * StatsTabbarViewController subscribed.
 */
package com.torromex.rupee;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import com.torromex.rupee.controller.viewControllers.StatsTabbarViewController;
import com.torromex.rupee.host.GameDriver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Back: it closes the open panel, and on the main screen it asks before leaving. One game start. */
@RunWith(RobolectricTestRunner.class)
public class BackPressDialogTest {

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    @Test
    public void backOnTheMainScreenAsksBeforeLeaving() throws Exception {
        GameDriver game = Screens.start();
        game.click("layout_tabbar_build");
        Dialog before = ShadowDialog.getLatestDialog();
        game.back();
        assertEquals(View.GONE, game.view("activity_main_shop_container").getVisibility());
        // Same latest dialog as before the press, so closing the panel showed no new dialog.
        assertEquals(before, ShadowDialog.getLatestDialog());

        game.back();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(game.activity().getString(R.string.back_press_message), text(ask.findViewById(android.R.id.message)));
        // Negative answer: the activity must stay open.
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        game.run(0.1);
        assertFalse(game.activity().isFinishing());

        game.back();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        game.run(0.1);
        // Positive answer: the activity finishes.
        assertTrue(game.activity().isFinishing());
        // the closed screen's tab bar hears no more ticks
        assertEquals(0, GameDriver.subscribed(StatsTabbarViewController.class));
    }
}
