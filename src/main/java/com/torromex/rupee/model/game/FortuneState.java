package com.torromex.rupee.model.game;

import com.torromex.rupee.model.Manager;
import com.torromex.rupee.model.core.GameDefaults;
import com.torromex.rupee.model.game.entities.FortuneOutcome;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fortune wheel state: the free charges and the time left until the next one comes back. Only
 * these two are saved; the possible outcomes are built by FortuneManager.recalculateValues and
 * stay null until then.
 */
public class FortuneState {
    private static final String CDR_CHARGES_AMOUNT = "charges_amount";
    private static final String CDR_TIME_TO_NEXT_CHARGE = "time_to_next_charge";

    int chargesAmount;
    /**
     * Milliseconds. Runs only while the charges are below their maximum, and is 0 otherwise.
     */
    long timeToNextCharge;
    List<FortuneOutcome> possibleOutcomes;

    /**
     * A new player starts with every charge the config gives.
     */
    public FortuneState() {
        GameDefaults defaults = Manager.getGameDefaults();
        if (defaults != null) {
            chargesAmount = defaults.getFortuneChargesAmount();
        }
    }

    public int getChargesAmount() {
        return chargesAmount;
    }

    public long getTimeToNextCharge() {
        return Math.max(0, timeToNextCharge);
    }

    public List<FortuneOutcome> getPossibleOutcomes() {
        return possibleOutcomes;
    }

    public void encodeWithCoder(JSONObject coder) {
        try {
            coder.put(CDR_CHARGES_AMOUNT, chargesAmount);
            coder.put(CDR_TIME_TO_NEXT_CHARGE, timeToNextCharge);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * A null input returns null. A missing charges key keeps the new player's full charges.
     */
    public static FortuneState initWithCoder(JSONObject coder) {
        if (coder == null) return null;

        FortuneState state = new FortuneState();
        state.chargesAmount = coder.optInt(CDR_CHARGES_AMOUNT, state.chargesAmount);
        state.timeToNextCharge = coder.optLong(CDR_TIME_TO_NEXT_CHARGE);

        return state;
    }
}
