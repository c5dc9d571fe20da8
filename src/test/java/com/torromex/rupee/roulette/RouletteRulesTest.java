/*
 * Each test first waits, through RouletteTest.appStarted, until the Application has loaded the
 * config and restored the game, then builds its own FortuneState and a FortuneManager over it, so
 * the checks read GameDefaults and the entity prototypes but open no screen. The manager is driven
 * by the calls the game makes: resetTimer before wasteCharge, tickWithDt and offlineTick for time,
 * and recalculateValues before each spinWheel. Values taken from the shared game state are put
 * back afterwards.
 */
package com.torromex.rupee.roulette;

import com.torromex.rupee.model.Manager;
import com.torromex.rupee.model.People;
import com.torromex.rupee.model.core.GameDefaults;
import com.torromex.rupee.model.game.FortuneManager;
import com.torromex.rupee.model.game.FortuneState;
import com.torromex.rupee.model.game.entities.FortuneOutcome;
import com.torromex.rupee.model.game.entities.FortuneOutcome.OutcomeKind;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The rules of FortuneManager and FortuneState that the roulette rests on. */
@RunWith(RobolectricTestRunner.class)
public class RouletteRulesTest {

    @Test
    public void chargesComeBackOneARepairTimeOnlineAndOfflineAndStopAtTheMaximum() {
        RouletteTest.appStarted();
        GameDefaults defaults = Manager.getGameDefaults();
        long repair = defaults.getFortuneChargesRepairTime();
        int max = defaults.getFortuneChargesAmount();
        FortuneState state = new FortuneState();
        FortuneManager fortune = new FortuneManager(state);
        // A new state starts full, at the config's maximum.
        assertEquals(max, state.getChargesAmount());
        // Runs max + 1 times, one more than the state holds, so the zero below also shows that a
        // waste with no charge left keeps the count at zero.
        for (int i = 0; i <= max; i++) {
            fortune.resetTimer();
            fortune.wasteCharge();
        }
        assertEquals(0, state.getChargesAmount());

        // One unit short of a repair time gives nothing; the last unit gives one charge and sets
        // the timer back to a whole repair time.
        fortune.tickWithDt(repair - 1);
        assertEquals(0, state.getChargesAmount());
        fortune.tickWithDt(1);
        assertEquals(1, state.getChargesAmount());
        assertEquals(repair, state.getTimeToNextCharge());
        // a long absence gives back whole repair times only, never above the maximum
        fortune.offlineTick(repair + repair / 2);
        // From one charge, one and a half repair times give one more charge and leave the half on
        // the timer: with a repair time of 3600, that is 2 charges and 1800 to the next.
        assertEquals(2, state.getChargesAmount());
        assertEquals(repair / 2, state.getTimeToNextCharge());
        // Ten repair times would reach 12 charges; the count stops at the maximum, and the timer
        // reads 0 there.
        fortune.offlineTick(repair * 10);
        assertEquals(max, state.getChargesAmount());
        assertEquals(0, state.getTimeToNextCharge());
        // Online time at the maximum adds nothing either.
        fortune.tickWithDt(repair * 3);
        assertEquals(max, state.getChargesAmount());
    }

    @Test
    public void theDrawFollowsTheProbabilitiesAndADrawnOutcomeBecomesRarer() {
        RouletteTest.appStarted();
        FortuneState state = new FortuneState();
        FortuneManager fortune = new FortuneManager(state);
        fortune.recalculateValues();
        Map<Integer, Double> base = new HashMap<>();
        double total = 0;
        // The probabilities are weights; each share is checked against its weight over their
        // total.
        for (FortuneOutcome outcome : state.getPossibleOutcomes()) {
            base.put(outcome.getIdentifier(), outcome.getProbability());
            total += outcome.getProbability();
        }
        int draws = 20000;
        Map<Integer, Integer> counts = new HashMap<>();
        for (int i = 0; i < draws; i++) {
            // Rebuilt before every draw because a drawn outcome's probability is lowered (checked
            // below), so each draw uses the same base weights.
            fortune.recalculateValues();
            counts.merge(fortune.spinWheel().getIdentifier(), 1, Integer::sum);
        }
        for (Map.Entry<Integer, Double> entry : base.entrySet()) {
            double share = counts.getOrDefault(entry.getKey(), 0) / (double) draws;
            // With 20000 draws a share's standard deviation is at most sqrt(0.25 / 20000), about
            // 0.0035, so 0.015 is more than four of them.
            assertEquals("outcome " + entry.getKey(), entry.getValue() / total, share, 0.015);
        }

        fortune.recalculateValues();
        FortuneOutcome drawn = fortune.spinWheel();
        // The entity manager's prototype keeps the unlowered probability.
        FortuneOutcome prototype = Manager.getEntityManager().fortuneOutcomeWithId(drawn.getIdentifier());
        assertEquals(prototype.getProbability() * respinMultiplier(drawn), drawn.getProbability(), 1e-9);
    }

    @Test
    public void moneyOutcomesComeWithIncomeAndPayTheIncomeTimesTheirPower() throws Exception {
        RouletteTest.appStarted();
        GameDefaults defaults = Manager.getGameDefaults();
        FortuneState state = new FortuneState();
        FortuneManager fortune = new FortuneManager(state);
        // The game state is shared by every test in the process, so its people per second is put
        // back in finally.
        People pps = Manager.getGameState().getPeoplePerSecond();
        try {
            // Below the configured minimum, no money outcome is offered.
            Manager.getGameState().setPeoplePerSecond(new People(defaults.getFortuneWheelPPSMin() / 2));
            fortune.recalculateValues();
            assertFalse(kinds(state).contains(OutcomeKind.SmallMoney) || kinds(state).contains(OutcomeKind.BigMoney));

            Manager.getGameState().setPeoplePerSecond(new People(defaults.getFortuneWheelPPSMin() + 40));
            fortune.recalculateValues();
            assertTrue(kinds(state).contains(OutcomeKind.SmallMoney) && kinds(state).contains(OutcomeKind.BigMoney));
            for (FortuneOutcome outcome : state.getPossibleOutcomes()) {
                if (outcome.getKind() != OutcomeKind.BigMoney) continue;
                // Each BigMoney outcome pays people per second times its power: at a minimum of
                // 100, 140 per second and power 2 add 280.
                double before = Manager.getGameState().getPeopleTotal().getValue();
                outcome.applyEffect();
                assertEquals((defaults.getFortuneWheelPPSMin() + 40) * outcome.getPower(),
                        Manager.getGameState().getPeopleTotal().getValue() - before, 1e-6);
            }
        } finally {
            Manager.getGameState().setPeoplePerSecond(pps);
        }
    }

    @Test
    public void theFortuneStateSurvivesEncodeAndInit() throws Exception {
        RouletteTest.appStarted();
        FortuneState state = new FortuneState();
        FortuneManager fortune = new FortuneManager(state);
        // Leaves the state below its maximum with a running timer, so both saved values differ
        // from a new state's.
        fortune.resetTimer();
        fortune.wasteCharge();
        fortune.wasteCharge();
        fortune.tickWithDt(1234);
        JSONObject coder = new JSONObject();
        state.encodeWithCoder(coder);

        // Goes through the JSON text, so only what survives serialization is restored.
        FortuneState restored = FortuneState.initWithCoder(new JSONObject(coder.toString()));
        assertEquals(state.getChargesAmount(), restored.getChargesAmount());
        assertEquals(state.getTimeToNextCharge(), restored.getTimeToNextCharge());
        // the outcomes aren't saved: they are built again from the config
        assertNull(restored.getPossibleOutcomes());
        // No coder gives no state.
        assertNull(FortuneState.initWithCoder(null));
    }

    /**
     * Measured on a copy, so the drawn outcome isn't lowered twice; a probability going from 0.2
     * to 0.1 gives 0.5.
     */
    private static double respinMultiplier(FortuneOutcome outcome) {
        FortuneOutcome copy = outcome.copy();
        double before = copy.getProbability();
        copy.decreaseProbability();
        return copy.getProbability() / before;
    }

    private static Set<OutcomeKind> kinds(FortuneState state) {
        Set<OutcomeKind> kinds = new HashSet<>();
        for (FortuneOutcome outcome : state.getPossibleOutcomes()) kinds.add(outcome.getKind());
        return kinds;
    }
}
