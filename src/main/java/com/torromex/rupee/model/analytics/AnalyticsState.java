/*
 * Holds the analytics session count and first-launch time, which AnalyticsManager changes
 * directly, and saves or restores them as JSON. A fresh state starts at session 1. A restored
 * state uses optLong, so a missing key reads as 0, and a null coder gives null instead of a state.
 */
package com.torromex.rupee.model.analytics;

import org.json.JSONException;
import org.json.JSONObject;

public class AnalyticsState {
    private static final String CDR_SESSION_COUNT = "session_count";
    private static final String CDR_FIRST_LAUNCH_TIME = "first_launch_time";

    long sessionCount = 1;
    long firstLaunchTime;

    public long getSessionCount() {
        return sessionCount;
    }

    public long getFirstLaunchTime() {
        return firstLaunchTime;
    }

    public void encodeWithCoder(JSONObject coder) {
        try {
            coder.put(CDR_SESSION_COUNT, sessionCount);
            coder.put(CDR_FIRST_LAUNCH_TIME, firstLaunchTime);
        } catch (JSONException e) {
            // A failed put is only printed, so the coder may end up without one or both keys.
            e.printStackTrace();
        }
    }

    public static AnalyticsState initWithCoder(JSONObject coder) {
        if (coder == null) return null;

        AnalyticsState state = new AnalyticsState();
        state.sessionCount = coder.optLong(CDR_SESSION_COUNT);
        state.firstLaunchTime = coder.optLong(CDR_FIRST_LAUNCH_TIME);

        return state;
    }
}
