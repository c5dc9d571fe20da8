/*
 * Holds the referral state that ReferalsManager reads and changes. It is loaded from default
 * SharedPreferences when built and also marked for Jackson: the link is left out of JSON but kept
 * in preferences. Jackson calls the no-arg constructor first, so the stored values are loaded and
 * then replaced by any JSON fields.
 */
package com.torromex.rupee.referals;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.torromex.rupee.controller.core.ClickerCoreApplication;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ReferalsState implements IReferalsState {

    @JsonProperty
    private int lastRewardId = -1;

    @JsonProperty
    long alertTime = -1; // millis

    @JsonProperty
    boolean postInstallCalled = false;

    @JsonIgnore
    String link;

    /**
     * Defaults match the field initialisers: -1, -1, false and null.
     */
    public ReferalsState() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ClickerCoreApplication.getContext());
        lastRewardId = sp.getInt("lastRewardId", -1);
        alertTime = sp.getLong("alertTime", -1);
        postInstallCalled = sp.getBoolean("postInstallCalled", false);
        link = sp.getString("link", null);
    }

    public void SaveState() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ClickerCoreApplication.getContext());
        SharedPreferences.Editor ed = sp.edit();
        ed.putInt("lastRewardId", lastRewardId);
        ed.putLong("alertTime", alertTime);
        ed.putBoolean("postInstallCalled", postInstallCalled);
        ed.putString("link", link);
        ed.apply();
    }

    /**
     * Writes the new id to preferences at once, because ReferalsManager.save does not include it.
     */
    void setLastRewardId(int lastRewardId) {
        this.lastRewardId = lastRewardId;
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ClickerCoreApplication.getContext());
        SharedPreferences.Editor ed = sp.edit();
        ed.putInt("lastRewardId", lastRewardId);
        ed.apply();
    }

    @Override
    public int getLastRewardId() {
        return lastRewardId;
    }

    @Override
    @JsonIgnore
    public String getLink() {
        return link;
    }
}
