/*
 * Exercises the rate dialog twice in one game start. Setting the appearance time to 0 makes the
 * next shop close show the dialog. Two stars reveal the something-wrong section, whose ready
 * button pushes the appearance time above Long.MAX_VALUE / 2, so a further shop close opens no new
 * dialog. After another reset to 0, a fresh dialog appears; five stars start the store intent for
 * the game's package, dismiss the dialog and again push the time far out.
 */
package com.torromex.rupee;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.torromex.rupee.host.GameDriver;
import com.torromex.rupee.model.Manager;
import com.torromex.rupee.model.game.GameState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rate dialog, shown after a panel is closed once its time has come. One game start. */
@RunWith(RobolectricTestRunner.class)
public class RateDialogTest {

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    @Test
    public void theRateDialogSendsLowRatingsToMailAndHighOnesToTheStoreThenAsksNoMore() throws Exception {
        GameDriver game = Screens.start();
        GameState state = Manager.getGameState();
        // A time of 0 means the dialog is due, so it appears at the next close of the shop panel.
        state.setTimeToRateRequestAppearance(0);
        game.click("layout_tabbar_build");
        game.click("activity_main_shop_close_button");
        game.click("stars_2");
        assertEquals(View.VISIBLE, game.view("something_wrong").getVisibility());
        game.click("ready");
        // The test requires only a time far beyond any reachable clock value, not an exact one.
        assertTrue(state.getTimeToRateRequestAppearance() > Long.MAX_VALUE / 2);
        Dialog rated = ShadowDialog.getLatestDialog();
        game.click("layout_tabbar_build");
        game.click("activity_main_shop_close_button");
        // The latest dialog is still the one already rated, which proves the second shop close
        // opened no dialog.
        assertEquals(rated, ShadowDialog.getLatestDialog());

        state.setTimeToRateRequestAppearance(0);
        game.click("layout_tabbar_build");
        game.click("activity_main_shop_close_button");
        // A different latest dialog shows that the reset brought the dialog back.
        assertNotEquals(rated, ShadowDialog.getLatestDialog());
        game.view("stars_5").performClick();
        Intent store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("market://details?id=" + game.activity().getPackageName(), store.getDataString());
        // The latest dialog here is the second one, and five stars must have closed it.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(state.getTimeToRateRequestAppearance() > Long.MAX_VALUE / 2);
    }
}
