/*
 * Buys the first building's first level so a bribe has a positive sum. It then twice sends the
 * bribe-appeared event and taps the flying bonus. The first pass takes the bribe through
 * button_need and expects the balance to rise by the bribe, with a toast naming it. The second
 * pass declines through button_not_need and expects the balance unchanged.
 */
package com.torromex.rupee;

import android.widget.TextView;

import com.torromex.rupee.host.GameDriver;
import com.torromex.rupee.model.Manager;
import com.torromex.rupee.model.People;
import com.torromex.rupee.model.game.GameState;
import com.torromex.rupee.model.game.entities.city.Building;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The bribe: a tap on the flying bribe opens its dialog, which pays it after a rewarded ad. One game start. */
@RunWith(RobolectricTestRunner.class)
public class BribeDialogTest {

    @Test
    public void theBribeIsTakenAfterAnAdOrDeclined() throws Exception {
        GameDriver game = Screens.start();
        GameState state = Manager.getGameState();
        Building kiosk = state.getBuildings().get(0);
        // Exactly the price of one level, so the purchase below goes through.
        state.setPeopleTotal(kiosk.getUpgradePrice(1));
        Manager.getGameManager().buyUpgradeForBuilding(kiosk, 1, null);

        for (int time = 0; time < 2; time++) {
            // as the game's bribe timer tells it
            Common.sendIntent("bonus_bribe_appeared");
            game.run(1);
            // The sum is computed again on each pass, and the checks below allow one hundredth of
            // it either way.
            People bribe = Manager.getGameManager().createBribeSum();
            assertTrue(bribe.getValue() > 0);
            game.click("activity_main_flying_bonus");
            double people = state.getPeopleTotal().getValue();
            // Pass 0 accepts, pass 1 declines.
            if (time == 0) {
                game.click("button_need");
                game.run(1);
                assertEquals(people + bribe.getValue(), state.getPeopleTotal().getValue(), bribe.getValue() / 100);
                String toast = ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.bribe_message)).getText().toString();
                // The toast must hold the bribe written in the game's people format, with its
                // length in characters.
                assertTrue(toast, toast.contains(Common.coolPeopleStringWithFormat(bribe,
                        Manager.getGameManager().lengthInChars(bribe.getValue()))));
            } else {
                game.click("button_not_need");
                game.run(1);
                assertEquals(people, state.getPeopleTotal().getValue(), bribe.getValue() / 100);
            }
        }
    }
}
