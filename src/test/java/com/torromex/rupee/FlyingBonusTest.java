/*
 * Launches the game, buys a second building so there is income, and runs game time in small steps
 * until the flying view carries the x3 tag inside the window the config allows. Tapping it must
 * multiply people per second by the configured x3 multiplier and show a view tagged BoostType.X3.
 * After the bonus time plus a margin, the income is back as before and the tagged view is gone.
 */
package com.torromex.rupee;

import android.view.View;

import com.torromex.rupee.controller.core.MainActivity;
import com.torromex.rupee.host.GameDriver;
import com.torromex.rupee.model.Manager;
import com.torromex.rupee.model.core.GameDefaults;
import com.torromex.rupee.model.game.GameState;
import com.torromex.rupee.model.game.entities.city.Building;
import com.torromex.terminal.common.BoostType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

/** The flying x3 bonus: it comes in the time the config sets, and a tap on it triples the income for a while. */
@RunWith(RobolectricTestRunner.class)
public class FlyingBonusTest {

    @Test
    public void theX3BonusFliesInAfterItsAppearanceTimeAndATapTriplesTheIncomeForItsDuration() {
        GameDriver game = GameDriver.launch(null);
        // Waits, with a limit of 120, until MainActivity is showing.
        MainActivity activity = game.runUntil(MainActivity.class, 120);
        GameState state = Manager.getGameState();
        GameDefaults defaults = Manager.getGameDefaults();
        Building cafe = state.getBuildings().get(1);
        state.setPeopleTotal(cafe.getUpgradePrice());
        // buying reschedules the flying bonuses: they are counted from here
        Manager.getGameManager().buyUpgradeForBuilding(cafe, 1, null);
        double pps = state.getPeoplePerSecond().getValue();

        // due between the appearance time plus a half and plus a whole of 1 / probability seconds
        double earliest = defaults.getBonusX3Appearance() / 1000.0 + 0.5 / defaults.getBonusX3Probability();
        double latest = defaults.getBonusX3Appearance() / 1000.0 + 1 / defaults.getBonusX3Probability();
        View flying = game.view("activity_main_flying_bonus");
        // One second before the earliest time, the bonus must not be there yet.
        game.run(earliest - 1);
        assertEquals(MainActivity.BonusTag.BONUS_TAG_NONE, flying.getTag());
        // Steps of 0.1 through the window plus two of slack, stopping as soon as the tag changes.
        for (int i = 0; i < (latest - earliest + 2) * 10 && flying.getTag() == MainActivity.BonusTag.BONUS_TAG_NONE; i++) {
            game.run(0.1);
        }
        assertEquals(MainActivity.BonusTag.BONUS_TAG_X3, flying.getTag());
        assertEquals(View.VISIBLE, flying.getVisibility());

        game.click("activity_main_flying_bonus");
        assertEquals(pps * defaults.getBonusX3Multiplier(), state.getPeoplePerSecond().getValue(), 1e-9);
        assertNotNull(activity.getWindow().getDecorView().findViewWithTag(BoostType.X3));
        // The bonus time converted from ms to seconds, plus 1.5 so its end is surely passed.
        game.run(defaults.getBonusX3Time() / 1000.0 + 1.5);
        assertEquals(pps, state.getPeoplePerSecond().getValue(), 1e-9);
        assertNull(activity.getWindow().getDecorView().findViewWithTag(BoostType.X3));
    }
}
