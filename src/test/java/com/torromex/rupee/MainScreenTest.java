package com.torromex.rupee;

import android.widget.TextView;

import com.torromex.rupee.controller.core.MainActivity;
import com.torromex.rupee.host.GameDriver;
import com.torromex.rupee.model.Manager;
import com.torromex.rupee.model.core.GameDefaults;
import com.torromex.rupee.model.game.GameState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The start to the main screen, and tapping the terminal to earn (with the heat that taps build up). */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @Test
    public void theGameStartsOnTheMainScreenWhereEachTapEarnsThePerClickValueHeatedByTheTapsBefore() {
        GameDriver game = GameDriver.launch(null);
        game.runUntil(MainActivity.class, 120);
        GameState state = Manager.getGameState();
        GameDefaults defaults = Manager.getGameDefaults();
        double initial = defaults.getInitialPeople().getValue();
        assertEquals(initial, people(), 0);
        assertEquals((long) initial + "¤", ((TextView) game.view("total_peoples")).getText().toString());

        // while the terminal prints its greeting, a tap earns nothing
        game.click("terminalBackground");
        assertEquals(initial, people(), 0);
        game.run(5);
        assertTrue(game.texts().contains("Tap the button to mine."));

        double perClick = state.getPeoplePerClick().getValue();
        game.click("terminalBackground");
        assertEquals(initial + perClick, people(), 1e-9);
        assertTrue(game.texts().contains("+1¤"));
        assertEquals(1, state.getOverallTaps());

        // each tap heats the next one by a step, up to the maximum
        double step = defaults.getHeatMultiplierPerClick();
        assertEquals(perClick * (1 + step), tapValue(game), 1e-9);
        for (int i = 0; i < Math.ceil(defaults.getHeatMultiplierMax() / step); i++) {
            game.click("terminalBackground");
        }
        assertEquals(perClick * (1 + defaults.getHeatMultiplierMax()), tapValue(game), 1e-9);
        // a short pause keeps the heat; a pause longer than the cooldown takes it away
        game.run(1);
        assertEquals(perClick * (1 + defaults.getHeatMultiplierMax()), tapValue(game), 1e-9);
        game.run(defaults.getHeatMultiplierCooldownTime() / 1000.0 + 1.5);
        assertEquals(perClick, tapValue(game), 1e-9);
    }

    private static double tapValue(GameDriver game) {
        double before = people();
        game.click("terminalBackground");
        return people() - before;
    }

    private static double people() {
        return Manager.getGameState().getPeopleTotal().getValue();
    }
}
