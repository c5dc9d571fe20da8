/*
 * take-reward payload: the count of rewards granted and the newest reward id. ReferalsManager pays
 * the count only when that id exceeds the stored one.
 */
package com.torromex.rupee.referals.api;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

public class RewardResponse {
    @JsonProperty("reward_count")
    private int rewardCount;
    @JsonProperty("last_reward_id")
    private int lastRewardId;
    @JsonIgnore
    public int getRewardCount() {
        return rewardCount;
    }
    @JsonIgnore
    public int getLastRewardId() {
        return lastRewardId;
    }
}
