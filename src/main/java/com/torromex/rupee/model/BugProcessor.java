/*
 * Runs a two-phase countdown: timeToStart counts down while the bug is inactive, then timeToEnd
 * counts down while it is active, and each phase refills the other from the game defaults.
 * processTime advances the countdown that applies and sends ui_bug_started or ui_bug_ended when
 * activity flips. An active subscription freezes both timers and makes isActive false.
 */
package com.torromex.rupee.model;

import android.util.Log;

import com.torromex.rupee.Common;
import com.torromex.rupee.model.core.GameDefaults;

import org.json.JSONException;
import org.json.JSONObject;

public class BugProcessor {
    /**
     * These keys are shared by toDictionary and entityFromDictionary, so changing them stops saved
     * timers from loading.
     */
    private static final String CDR_TIME_TO_START = "cdr_time_to_start";
    private static final String CDR_TIME_TO_END = "cdr_time_to_end";
    private double timeToStart;
    private double timeToEnd;

    /**
     * Missing keys keep the constructor defaults. Saved fractional times are kept as they are.
     */
    public static BugProcessor entityFromDictionary(JSONObject dict) {
        BugProcessor bugProcessor = new BugProcessor();
        bugProcessor.setTimeToStart(dict.optDouble(CDR_TIME_TO_START, bugProcessor.getTimeToStart()));
        bugProcessor.setTimeToEnd(dict.optDouble(CDR_TIME_TO_END, bugProcessor.getTimeToEnd()));
        return bugProcessor;
    }

    /**
     * Starts inactive, with timeToEnd at zero and the start countdown full.
     */
    public BugProcessor() {
        resetTimeToStart();
    }

    public void processTime(double timePassed) {
        if (Manager.getGameState().isActiveSubscriptionIap()) {
            return;
        }
        // The state before this tick's decrement is kept so the later branches can detect a
        // transition.
        boolean wasActive = isActive();
        if (isActive()) {
            setTimeToEnd(getTimeToEnd() - timePassed);
        } else {
            setTimeToStart(getTimeToStart() - timePassed);
        }
        // For example, timeToStart 5 and timePassed 6 give -1, so timeToEnd takes the default and
        // ui_bug_started is sent. timeToStart stays negative until the next tick, when wasActive
        // resets it.
        if (getNeedToStart() && !wasActive) {
            setTimeToEnd(Manager.getGameDefaults().getTimeToEnd());
        } else if (wasActive) {
            setTimeToStart(Manager.getGameDefaults().getTimeToStart());
        }
        if (wasActive != isActive()) {
            if (isActive()) {
                Common.sendIntent("ui_bug_started");
            } else {
                Common.sendIntent("ui_bug_ended");
            }
        }
    }

    public void resetTimeToStart() {
        setTimeToStart(Manager.getGameDefaults().getTimeToStart());
        setTimeToEnd(0);
    }

    public boolean isActive() {
        // The subscription check leaves timeToEnd untouched, so the remaining time counts again
        // once the check turns false.
        return !Manager.getGameState().isActiveSubscriptionIap() && getTimeToEnd() > 0;
    }

    public boolean getNeedToStart() {
        return getTimeToStart() <= 0;
    }

    /**
     * Cost is proportional to the remaining active time and rounded up; price 10, duration 60 and
     * remaining 15 give ceil(2.5) = 3.
     */
    public int paybackPrice() {
        GameDefaults gameDefaults = Manager.getGameDefaults();
        double paybackPrice = gameDefaults.getPaybackPrice();
        double timeToEnd = getTimeToEnd();
        return (int) Math.ceil(paybackPrice * timeToEnd / gameDefaults.getTimeToEnd());
    }

    public double getTimeToStart() {
        return timeToStart;
    }

    public void setTimeToStart(double timeToStart) {
        this.timeToStart = timeToStart;
    }

    public double getTimeToEnd() {
        return timeToEnd;
    }

    public void setTimeToEnd(double timeToEnd) {
        this.timeToEnd = timeToEnd;
    }

    public JSONObject toDictionary() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(CDR_TIME_TO_START, timeToStart);
            jsonObject.put(CDR_TIME_TO_END, timeToEnd);
        } catch (JSONException e) {
            Log.e("BugProcessor", "Create JSONObject failed", e);
        }
        return jsonObject;
    }
}
