/*
 * Keeps the milliseconds left until the next ad bonus and writes it into, or reads it back from,
 * one key of a saved JSON object.
 */
package com.torromex.rupee.model.advertising;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Saved state of the ads: the time left, in milliseconds, until the next ad bonus.
 */
public class MopubState {
    private static final String CDR_TIME_TO_AD_BONUS = "time_to_ad_bonus";

    private long timeToAdBonus;

    public long getTimeToAdBonus() {
        return timeToAdBonus;
    }

    public void setTimeToAdBonus(long timeToAdBonus) {
        this.timeToAdBonus = timeToAdBonus;
    }

    /**
     * Adds its key to the caller's object, replacing any earlier value; a failed put is only
     * printed.
     */
    public void encodeWithCoder(JSONObject coder) {
        try {
            coder.put(CDR_TIME_TO_AD_BONUS, timeToAdBonus);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * A null coder gives null rather than a state; a missing or non-numeric value gives 0.
     */
    public static MopubState initWithCoder(JSONObject coder) {
        if (coder == null) return null;

        MopubState state = new MopubState();
        state.timeToAdBonus = coder.optLong(CDR_TIME_TO_AD_BONUS);

        return state;
    }
}
