/*
 * Launches the game, gives it income with a second building, and buys the artifact whose internal
 * caption is ARTIFACT_TERMINAL_BONUS_MULTIPLIER through the game manager. Tapping the terminal as
 * often as the current hash needs must turn the hash boost on. It must also multiply people per
 * second by the bonus power and show a view tagged with the matching BoostType. A tap during the
 * boost adds no progress, and after the bonus duration the income is back.
 */
package com.torromex.rupee;

import com.torromex.rupee.controller.core.MainActivity;
import com.torromex.rupee.host.GameDriver;
import com.torromex.rupee.model.Manager;
import com.torromex.rupee.model.game.GameState;
import com.torromex.rupee.model.game.entities.artifacts.Artifact;
import com.torromex.rupee.model.game.entities.city.Building;
import com.torromex.rupee.model.hash.TerminalHashBonus;
import com.torromex.rupee.model.hash.TerminalHashProcessor;
import com.torromex.terminal.common.BoostType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The multiplier hashes of the terminal: a mined one multiplies the income for its duration. */
@RunWith(RobolectricTestRunner.class)
public class HashBoostTest {

    @Test
    public void aMinedMultiplierHashMultipliesTheIncomeForItsDurationDuringWhichTapsMineNoHash() {
        GameDriver game = GameDriver.launch(null);
        MainActivity activity = game.runUntil(MainActivity.class, 120);
        game.run(5);
        GameState state = Manager.getGameState();
        Building cafe = state.getBuildings().get(1);
        state.setPeopleTotal(cafe.getUpgradePrice());
        Manager.getGameManager().buyUpgradeForBuilding(cafe, 1, null);
        Artifact multiplierHash = null;
        // The last artifact with that caption is kept.
        for (Artifact a : state.getAvailableArtifacts()) if ("ARTIFACT_TERMINAL_BONUS_MULTIPLIER".equals(a.getCaptionInternal())) multiplierHash = a;
        // Exactly its price, so the purchase goes through.
        state.setPeopleTotal(multiplierHash.getPeoplePrice());
        Manager.getGameManager().buyArtifactByPeople(multiplierHash, null);
        game.run(0.5);
        TerminalHashProcessor processor = Manager.getGameManager().getTerminalHashProcessor();
        // The bonus of the hash being mined, read before any tap; its power and duration drive the
        // checks below.
        TerminalHashBonus bonus = processor.getCurrentHash().getBonus();
        double pps = state.getPeoplePerSecond().getValue();

        int needed = processor.getCurrentHash().getNeededTapsCount();
        for (int i = 0; i < needed; i++) game.click("terminalBackground");
        assertTrue(state.isHashBoostActive());
        assertEquals(pps * bonus.getPower(), state.getPeoplePerSecond().getValue(), 1e-9);
        // The BoostType name is X followed by the whole-number power, so a power of 3.0 looks up
        // X3.
        assertNotNull(activity.getWindow().getDecorView().findViewWithTag(BoostType.valueOf("X" + (int) bonus.getPower())));
        game.click("terminalBackground");
        // During the boost this tap must not start mining, so the count of processed taps stays 0.
        assertEquals(0, processor.getCurrentHash().getTapsProcessed());

        // The duration is taken as seconds here, plus a margin of 1.5.
        game.run(bonus.getDuration() + 1.5);
        assertFalse(state.isHashBoostActive());
        assertEquals(pps, state.getPeoplePerSecond().getValue(), 1e-9);
    }
}
