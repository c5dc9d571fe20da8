/*
 * Launches the game, waits for MainActivity and buys one level of the second building so that
 * there is income. It then buys the artifact whose internal caption is
 * ARTIFACT_TERMINAL_BONUS_TELEPORT and taps the terminal background as many times as the current
 * hash needs. It waits for the after_teleporting view and checks that the people total grew by the
 * income rate times the bonus power. Last, it checks the jump message and, after a few more
 * seconds, the short teleport button.
 */
package com.torromex.rupee;

import android.view.View;

import com.torromex.rupee.controller.core.MainActivity;
import com.torromex.rupee.host.GameDriver;
import com.torromex.rupee.model.Manager;
import com.torromex.rupee.model.game.GameState;
import com.torromex.rupee.model.game.entities.artifacts.Artifact;
import com.torromex.rupee.model.game.entities.city.Building;
import com.torromex.rupee.model.hash.TerminalHashBonus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Teleport: a teleport hash skips time, paying its income at once, then offers more teleports. */
@RunWith(RobolectricTestRunner.class)
public class TeleportTest {

    @Test
    public void aMinedTeleportHashPaysTheIncomeOfItsDurationAndThenOffersMoreTeleports() {
        GameDriver game = GameDriver.launch(null);
        game.runUntil(MainActivity.class, 120);
        game.run(5);
        GameState state = Manager.getGameState();
        Building cafe = state.getBuildings().get(1);
        state.setPeopleTotal(cafe.getUpgradePrice());
        Manager.getGameManager().buyUpgradeForBuilding(cafe, 1, null);
        // the teleport hash artifact alone: every hash mined is a teleport
        Artifact teleportHash = null;
        // Keeps the last artifact with that caption; if there is none, teleportHash stays null and
        // the next line throws.
        for (Artifact a : state.getAvailableArtifacts()) if ("ARTIFACT_TERMINAL_BONUS_TELEPORT".equals(a.getCaptionInternal())) teleportHash = a;
        state.setPeopleTotal(teleportHash.getPeoplePrice());
        Manager.getGameManager().buyArtifactByPeople(teleportHash, null);
        game.run(0.5);
        // The bonus and the rate are read after the purchase and half a second of running, before
        // any taps.
        TerminalHashBonus bonus = Manager.getGameManager().getTerminalHashProcessor().getCurrentHash().getBonus();
        double pps = state.getPeoplePerSecond().getValue();

        int needed = Manager.getGameManager().getTerminalHashProcessor().getCurrentHash().getNeededTapsCount();
        // Each click is one tap, so the loop makes exactly the needed number of taps.
        for (int i = 0; i < needed; i++) game.click("terminalBackground");
        // The baseline is taken after mining but before the payout is awaited.
        double before = state.getPeopleTotal().getValue();
        assertTrue(game.texts().contains("Jump 60 minutes ahead"));

        // once the clock has turned, the income of the jumped time is paid; a few seconds later more teleports are offered
        View done = game.view("after_teleporting");
        // Polls in steps of 0.1 seconds, for at most 100 steps (ten seconds of game time), and
        // stops as soon as the view is visible.
        for (int i = 0; i < 100 && done.getVisibility() != View.VISIBLE; i++) game.run(0.1);
        // The power is used here as a number of seconds: with pps 2 and a power of 3600 the gain
        // is 7200, give or take eleven seconds of income for the polling time.
        assertEquals(before + pps * bonus.getPower(), state.getPeopleTotal().getValue(), pps * 11);
        assertTrue(game.texts().contains("You jumped 60 minutes ahead!"));
        game.run(3.5);
        assertEquals(View.VISIBLE, game.view("short_teleport_btn").getVisibility());
    }
}
