/*
 * Retrofit asynchronous interface for the referral server. Each method returns nothing and
 * delivers the parsed ReferalsResponse envelope to its callback. The two take-reward overloads
 * differ only in whether last_reward_id is sent.
 */
package com.torromex.rupee.referals.api;

import retrofit.Callback;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.Query;

public interface ReferalsApi {
    @FormUrlEncoded
    @POST("/player/take-reward")
    void getReward(@Field("player_id") String playerId,
                   @Field("last_reward_id") int lastRewardId,
                   Callback<ReferalsResponse<RewardResponse>> callback);

    /**
     * Used when no reward id has been stored yet, so the server sees no previous reward.
     */
    @FormUrlEncoded
    @POST("/player/take-reward")
    void getReward(@Field("player_id") String playerId,
                   Callback<ReferalsResponse<RewardResponse>> callback);

    @POST("/player/check-installation")
    void getInstallSource(@Query("player_id") int playerId, Callback<ReferalsResponse<InstallSourceResponse>> callback);

    @GET("/player/get-link")
    void getReferalLink(@Query("player_id") String playerId, Callback<ReferalsResponse<LinkResponse>> callback);
}
