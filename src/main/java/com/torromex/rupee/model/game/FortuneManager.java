package com.torromex.rupee.model.game;

import android.util.Log;

import com.torromex.rupee.model.Manager;
import com.torromex.rupee.model.core.GameDefaults;
import com.torromex.rupee.model.game.entities.FortuneOutcome;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Fortune wheel rules. Free charges come back one at a time, every fortune_wheel_charges_repair_time,
 * online and offline alike, up to fortune_wheel_charges_amount. A spin draws one of the possible
 * outcomes by their probabilities; the drawn one then becomes rarer by its respin multiplier until
 * the values are recalculated.
 */
public class FortuneManager {
    private static final String LOG_TAG = "FortuneManager";

    private FortuneState state;
    private Random random = new Random();

    public FortuneManager(FortuneState state) {
        this.state = state;
    }

    public void tickWithDt(long dt) {
        passTime(dt);
    }

    public void offlineTick(long offlineTime) {
        passTime(offlineTime);
    }

    /**
     * Counts the time down and gives back a charge each time it runs out. A long offline period
     * can give back several charges, never more than the maximum.
     */
    private void passTime(long dt) {
        GameDefaults defaults = Manager.getGameDefaults();
        int maxCharges = defaults.getFortuneChargesAmount();
        long repairTime = defaults.getFortuneChargesRepairTime();

        if (dt < 0 || state.chargesAmount >= maxCharges) {
            if (state.chargesAmount >= maxCharges) state.timeToNextCharge = 0;
            return;
        }

        if (repairTime <= 0) {
            state.chargesAmount = maxCharges;
            state.timeToNextCharge = 0;
            return;
        }

        state.timeToNextCharge -= dt;
        while (state.timeToNextCharge <= 0 && state.chargesAmount < maxCharges) {
            state.chargesAmount++;
            state.timeToNextCharge += repairTime;
        }
        if (state.chargesAmount >= maxCharges) {
            state.timeToNextCharge = 0;
        }
    }

    /**
     * Starts the countdown to the next charge again from the full repair time.
     */
    public void resetTimer() {
        state.timeToNextCharge = Manager.getGameDefaults().getFortuneChargesRepairTime();
    }

    /**
     * Spends one free charge; there are never fewer than none.
     */
    public void wasteCharge() {
        if (state.chargesAmount > 0) {
            state.chargesAmount--;
        }
    }

    /**
     * Builds the possible outcomes again from the config's prototypes, each at its base
     * probability. Money outcomes pay the income times their power, so they are left out while the
     * income is below fortune_wheel_pps_min.
     */
    public void recalculateValues() {
        List<FortuneOutcome> outcomes = new ArrayList<>();
        double pps = Manager.getGameState().getPeoplePerSecond().getValue();
        boolean moneyAllowed = pps >= Manager.getGameDefaults().getFortuneWheelPPSMin();

        for (FortuneOutcome prototype : Manager.getEntityManager().getAllFortuneOutcomes()) {
            if (prototype == null) continue;
            FortuneOutcome.OutcomeKind kind = prototype.getKind();
            if (!moneyAllowed && (kind == FortuneOutcome.OutcomeKind.SmallMoney || kind == FortuneOutcome.OutcomeKind.BigMoney)) {
                continue;
            }
            outcomes.add(prototype.copy());
        }

        state.possibleOutcomes = outcomes;
    }

    /**
     * Draws an outcome with a chance proportional to its probability. Returns null when no outcome
     * has a probability above 0.
     */
    public FortuneOutcome spinWheel() {
        if (state.possibleOutcomes == null) {
            recalculateValues();
        }

        double total = 0;
        for (FortuneOutcome outcome : state.possibleOutcomes) {
            total += weight(outcome);
        }
        if (total <= 0) {
            Log.e(LOG_TAG, "No outcome can be drawn");
            return null;
        }

        double point = random.nextDouble() * total;
        FortuneOutcome result = null;
        for (FortuneOutcome outcome : state.possibleOutcomes) {
            double weight = weight(outcome);
            if (weight <= 0) continue;
            result = outcome;
            point -= weight;
            if (point < 0) break;
        }

        result.decreaseProbability();
        return result;
    }

    /**
     * A missing (NaN) or negative probability counts as 0.
     */
    private static double weight(FortuneOutcome outcome) {
        double p = outcome.getProbability();
        return p > 0 ? p : 0;
    }
}
