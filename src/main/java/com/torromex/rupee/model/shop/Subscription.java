/*
 * Maps one subscription's configuration from JSON with Jackson, using the snake_case keys in the
 * annotations and ignoring unknown keys. FlayBonus holds the nested fly bonus settings, and every
 * getter returns the stored value, except getProTime, which converts units.
 */
package com.torromex.rupee.model.shop;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.concurrent.TimeUnit;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Subscription {
    @JsonProperty("iap")
    private String iap;
    @JsonProperty("privacy_url")
    private String privacyUrl;
    @JsonProperty("privacy")
    private String privacy;
    @JsonProperty("terms_of_use")
    private String termsOfUse;
    /**
     * Boxed, so a missing key gives null, while the primitive fields default to 0.
     */
    @JsonProperty("ppc_multiplier")
    private Float ppcMultiplier;
    @JsonProperty("fly_bonus")
    private FlayBonus flyBonus;
    @JsonProperty("terminal_bonus_kind")
    private int terminalBonusKind;
    @JsonProperty("terminal_bonus_day_amount_limit")
    private int terminalBonusDayAmountLimit;
    @JsonProperty("offline_pps_multiplier")
    private float offlinePpsMultiplier;

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class FlayBonus {
        @JsonProperty("pro_time")
        private int proTime;
        @JsonProperty("pro_multiplier")
        private int proMultiplier;
        @JsonProperty("pro_probability")
        private float proProbability;

        /**
         * Stored in seconds and returned in milliseconds, so 30 becomes 30000. The result is
         * narrowed to int, which overflows for values above about 24 days.
         */
        public int getProTime() {
            return(int) TimeUnit.SECONDS.toMillis(proTime);
        }

        public int getProMultiplier() {
            return proMultiplier;
        }

        public float getProProbability() {
            return proProbability;
        }
    }

    public String getIap() {
        return iap;
    }

    public String getPrivacyUrl() {
        return privacyUrl;
    }

    public String getPrivacy() {
        return privacy;
    }

    public String getTermsOfUse() {
        return termsOfUse;
    }

    public Float getPpcMultiplier() {
        return ppcMultiplier;
    }

    public FlayBonus getFlyBonus() {
        return flyBonus;
    }

    public int getTerminalBonusKind() {
        return terminalBonusKind;
    }

    public int getTerminalBonusDayAmountLimit() {
        return terminalBonusDayAmountLimit;
    }

    public float getOfflinePpsMultiplier() {
        return offlinePpsMultiplier;
    }
}
