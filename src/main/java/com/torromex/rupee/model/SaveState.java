/*
 * Holds two millisecond timestamps and copies them into and out of a JSONObject under fixed keys,
 * so the output of encodeWithCoder can be fed back to initWithCoder.
 */
package com.torromex.rupee.model;

import org.json.JSONException;
import org.json.JSONObject;

public class SaveState {

    long lastSaveTime;
    long lastSaveLocalTime;

    private static final String CDR_LAST_SAVE_TIME = "last_save_time";
    private static final String CDR_LAST_SAVE_LOCAL_TIME = "last_save_local_time";

    public SaveState() {
        lastSaveTime = System.currentTimeMillis();
        lastSaveLocalTime = System.currentTimeMillis();
    }

    public void encodeWithCoder(JSONObject jo) {
        try {
            jo.put(CDR_LAST_SAVE_TIME, lastSaveTime);
            jo.put(CDR_LAST_SAVE_LOCAL_TIME, lastSaveLocalTime);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static SaveState initWithCoder(JSONObject jo) {

        if (jo == null) return null;

        SaveState o = new SaveState();

        // optLong yields 0 for a missing key, so an absent key replaces the constructor's current
        // time with 0 instead of keeping it.
        o.lastSaveTime = jo.optLong(CDR_LAST_SAVE_TIME);
        o.lastSaveLocalTime = jo.optLong(CDR_LAST_SAVE_LOCAL_TIME);

        return o;
    }
}
