package com.torromex.rupee;

import android.widget.TextView;

import com.torromex.rupee.controller.core.MainActivity;
import com.torromex.rupee.host.GameDriver;
import com.torromex.rupee.model.Manager;
import com.torromex.rupee.model.People;
import com.torromex.rupee.model.game.GameState;
import com.torromex.rupee.model.game.entities.artifacts.Artifact;
import com.torromex.rupee.model.hash.TerminalHash;
import com.torromex.rupee.model.hash.TerminalHashProcessor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

/** The terminal hash mini-game: taps reveal a hash, two idle seconds erase it, a complete one pays its bonus. */
@RunWith(RobolectricTestRunner.class)
public class HashGameTest {

    @Test
    public void withTheHashArtifactBoughtTapsMineAHashThatIdlingErasesAndThatPaysAShareOfTheBalance() throws InterruptedException {
        GameDriver game = GameDriver.launch(null);
        game.runUntil(MainActivity.class, 120);
        game.run(5);
        GameState state = Manager.getGameState();
        TerminalHashProcessor processor = Manager.getGameManager().getTerminalHashProcessor();
        TextView input = (TextView) game.view("terminalInput");
        assertEquals("Buy the artifact «Hash: balance»", input.getText().toString());

        // bought as the boosts shop does it
        int artifactId = Manager.getGameDefaults().getTerminalFirstBonusArtifactId();
        Artifact artifact = null;
        for (Artifact a : state.getAvailableArtifacts()) if (a.getIdentifier() == artifactId) artifact = a;
        state.setPeopleTotal(artifact.getPeoplePrice());
        Manager.getGameManager().buyArtifactByPeople(artifact, null);
        game.run(0.5);

        // each tap mines on, the terminal shows the progress
        for (int i = 0; i < 10; i++) game.click("terminalBackground");
        TerminalHash hash = processor.getCurrentHash();
        assertEquals(10, hash.getTapsProcessed());
        assertTrue(input.getText().toString(), input.getText().toString().endsWith(hash.progressPercent() + "%"));

        // two seconds without a tap (by the wall clock) erase the progress, and earn nothing
        double people = state.getPeopleTotal().getValue();
        int taps = state.getOverallTaps();
        Thread.sleep(2500);
        game.run(1);
        assertEquals(people, state.getPeopleTotal().getValue(), 0);
        assertEquals(taps, state.getOverallTaps());
        assertEquals(0, hash.getTapsProcessed());
        assertEquals("", hash.getHashString());
        assertEquals("", input.getText().toString());

        // the tap that completes the hash adds its share of the balance and shows the bonus alert
        while (hash.getTapsProcessed() < hash.getNeededTapsCount() - 1) game.click("terminalBackground");
        state.setPeopleTotal(new People(10_000));
        double share = hash.getBonus().getPower();
        double tap = state.getPeoplePerClick().getValue() * (1 + state.getHeatMultiplier());
        game.click("terminalBackground");
        assertEquals(10_000 * (1 + share) + tap, state.getPeopleTotal().getValue(), 1e-6);
        assertTrue(game.texts().contains("A lucky hash! You get " + Math.round(share * 100) + "% of your balance."));
        assertNotSame(hash, processor.getCurrentHash());
        assertEquals(0, processor.getCurrentHash().getTapsProcessed());
    }
}
