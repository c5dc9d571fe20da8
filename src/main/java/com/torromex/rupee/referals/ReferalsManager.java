/*
 * Talks to the referral server through a Retrofit client: it reports the post-install event,
 * claims pending referral rewards, checks install source and fetches the player's share link.
 * postInitialize must run once game managers are ready, and tick drives the delayed referral
 * alert. All methods share one ReferalsState, whose alert time, post-install flag and link are
 * written to default SharedPreferences by save. Rewards become stars plus a UI intent and a value
 * on the reward stream.
 */
package com.torromex.rupee.referals;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import com.torromex.rupee.Common;
import com.torromex.rupee.controller.core.ClickerCoreApplication;
import com.torromex.rupee.delegates.Action;
import com.torromex.rupee.delegates.DelegateHelper;
import com.torromex.rupee.model.Manager;
import com.torromex.rupee.referals.api.InstallSourceResponse;
import com.torromex.rupee.referals.api.LinkResponse;
import com.torromex.rupee.referals.api.ReferalsApi;
import com.torromex.rupee.referals.api.ReferalsResponse;
import com.torromex.rupee.referals.api.RewardResponse;

import java.util.concurrent.TimeUnit;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.converter.JacksonConverter;

import rx.Observable;
import rx.Subscription;
import rx.subjects.BehaviorSubject;

/**
 * Менеджер для взаимодействий с Referal service
 */
public class ReferalsManager {

    /**
     * Delay before the first alert check, counted down in tick's deltaTime units.
     */
    private final static float CHECK_ALERT_START_TIME = 10f;
    /**
     * Gap between later alert checks, 180 units of deltaTime.
     */
    private final static float CHECK_ALERT_PERIOD = 60f * 3f;

    private String referalServer;
    private ReferalsApi referalsApi;
    private ReferalsState state;
    /**
     * Counts down to the next alert check: the first check comes 10 units after creation, then one
     * every 180.
     */
    private float checkAlertTimer;

    /**
     * BehaviorSubject, so a new subscriber first gets the most recent reward sum.
     */
    private BehaviorSubject<Integer> onReferralReward = BehaviorSubject.create();
    public Observable<Integer> getReferralRewardEvent() {
        return onReferralReward;
    }

    /**
     * A null savedState builds a ReferalsState, which loads its fields from SharedPreferences.
     */
    public ReferalsManager(String server, ReferalsState savedState) {
        referalServer = server;
        state = savedState == null ? new ReferalsState() : savedState;
        RestAdapter adapter = new RestAdapter.Builder()
                .setEndpoint(referalServer)
                .setConverter(new JacksonConverter())
                .build();
        referalsApi = adapter.create(ReferalsApi.class);
        checkAlertTimer = CHECK_ALERT_START_TIME;
    }

    /**
     * Writes under the same keys the ReferalsState constructor reads. lastRewardId is not written
     * here because setLastRewardId stores it itself.
     */
    public void save() {
        PreferenceManager.getDefaultSharedPreferences(ClickerCoreApplication.getContext()).edit()
                .putLong("alertTime", state.alertTime)
                .putBoolean("postInstallCalled", state.postInstallCalled)
                .putString("link", state.link)
                .apply();
    }

    public void postInitialize() {
        if (!Manager.getGameManager().isReferralSystemEnabled())
            return;

        // Subscribes before the player id check, so a player without an id yet is handled once the
        // server creates one.
        playerRegisteredSub = Manager.getGeneralManager().getPlayerIdCreatedEvent.subscribe(this::onPlayerRegisteredOnServer);

        String playerId = Manager.getGeneralState().getPlayerId();
        if (playerId == null) return;

        // First run sends the post-install event and then claims rewards; later runs only claim
        // rewards.
        if (!state.postInstallCalled)
            tryToSendPostInstall(playerId);
        else
            updateData();
    }

    public void tick(float deltaTime) {
        alertTick(deltaTime);
    }

    private void alertTick(float deltaTime) {
        // Zero or -1 means no alert is pending, so checks stop once the alert has shown or was
        // never scheduled.
        if (state.alertTime <= 0)
            return;

        if (checkAlertTimer > 0) {
            checkAlertTimer -= deltaTime;
            return;
        }

        checkAlertTimer = CHECK_ALERT_PERIOD;
        tryToShowReferralAlert();
    }

    private Subscription playerRegisteredSub;
    /**
     * Runs on player id creation: reports the install, schedules the alert for now plus the
     * configured interval in seconds, and unsubscribes so this happens only once.
     */
    private void onPlayerRegisteredOnServer(String playerId) {
        tryToSendPostInstall(playerId);

        long alertStart = System.currentTimeMillis();
        state.alertTime = alertStart + TimeUnit.SECONDS.toMillis(Manager.getGameDefaults().getReferalAlertAppearInterval());
        save();

        if (playerRegisteredSub != null) {
            playerRegisteredSub.unsubscribe();
            playerRegisteredSub = null;
        }
    }

    private void tryToSendPostInstall(String playerId) {
        sendPostInstall(playerId);
        updateData();
    }

    /**
     * Does nothing until the player has an id.
     */
    public void updateData() {
        String playerId = Manager.getGeneralState().getPlayerId();
        if (playerId == null) return;
        updateData(playerId);
    }
    private void updateData(String playerId) {
        getReward(playerId, (rewardCount) -> {
            // A count of 0 means the server had no reward id newer than the stored one. Example: 3
            // rewards × a configured reward of 50 gives 150 stars.
            if (rewardCount != null && rewardCount > 0) {
                // give rewards
                int rewardSum = rewardCount * Manager.getGameDefaults().getReferalReward();
                Manager.getGameState().addStars(rewardSum);

                Bundle msgBundle = new Bundle();
                msgBundle.putInt("reward", rewardSum);
                Common.sendIntent("ui_show_referal_reward", msgBundle);

                onReferralReward.onNext(rewardSum);
            }
        });
    }

    /**
     * Shows the link alert only when the system is available, the returning screen is closed and
     * the scheduled time has passed.
     */
    private void tryToShowReferralAlert() {
        if (!isReferralSystemAvailable()) {
            return;
        }

        if (Manager.getGameState().isReturningOpen()) return;
        if (System.currentTimeMillis() < state.alertTime) return;

        // -1 stops alertTick from checking again, so the alert is shown at most once per schedule.
        state.alertTime = -1;
        save();

        Common.sendIntent("ui_show_referal_link");
    }

    public IReferalsState getState() {
        return state;
    }

    /**
     * Sets the flag and saves it, so postInitialize takes the update-only path on later runs.
     */
    public void sendPostInstall(String playerId) {
        Manager.getAnalyticsManager().sendPostInstall(playerId);
        state.postInstallCalled = true;
        save();
    }

    /**
     * onSuccess runs only on a successful reply; failures invoke nothing.
     */
    private void getReward(String playerId, final Action<Integer> onSuccess) {
        long playerIdNum;
        // The server gets the absolute value: "-42" becomes "42". A non-numeric id makes parseLong
        // throw. Null or empty ids are sent as they are.
        if (playerId != null && !playerId.isEmpty()) {
            playerIdNum = Long.parseLong(playerId);
            playerId = String.valueOf(Math.abs(playerIdNum));
        }

        // With no stored reward id (default -1) the request leaves out last_reward_id.
        if (state.getLastRewardId() > 0) {
            referalsApi.getReward(playerId, state.getLastRewardId(), new Callback<ReferalsResponse<RewardResponse>>() {
                @Override
                public void success(ReferalsResponse<RewardResponse> reward, Response response) {
                    rewardCallback(onSuccess, reward.getResponse());
                }

                @Override
                public void failure(RetrofitError error) {
                }
            });
        } else {
            referalsApi.getReward(playerId, new Callback<ReferalsResponse<RewardResponse>>() {
                @Override
                public void success(ReferalsResponse<RewardResponse> reward, Response response) {
                    rewardCallback(onSuccess, reward.getResponse());
                }

                @Override
                public void failure(RetrofitError error) {
                }
            });
        }
    }

    /**
     * Sends the absolute reference id and reports true to sourceCallback only when the server's
     * install_by_ref is 1. Failures are only logged.
     */
    public void isInstallByReference(int referenceId, final Action<Boolean> sourceCallback) {
        referalsApi.getInstallSource(Math.abs(referenceId), new Callback<ReferalsResponse<InstallSourceResponse>>() {
            @Override
            public void success(ReferalsResponse<InstallSourceResponse> source, Response response) {
                if (response != null) {
                    int sourceId = source.getResponse().getSourceId();
                }
                installSourceCallback(sourceCallback, source.getResponse());
            }

            @Override
            public void failure(RetrofitError error) {
                Log.e("error", error.getMessage());
            }
        });
    }

    /**
     * Returns the cached link straight away. Otherwise it asks the server with the absolute player
     * id, caches and saves the link, then passes it on.
     */
    public void getReferalLink(final Action<String> refCallback) {
        if (state.link != null && !state.link.isEmpty()) {
            DelegateHelper.invoke(refCallback, state.link);
            return;
        }

        String playerId = Manager.getGeneralState().getPlayerId();
        String playerIdConverted = playerId;
        if (playerId != null)
            playerIdConverted = String.valueOf(Math.abs(Long.parseLong(playerId)));

        referalsApi.getReferalLink(playerIdConverted, new Callback<ReferalsResponse<LinkResponse>>() {
            @Override
            public void success(ReferalsResponse<LinkResponse> link, Response response) {
                if (response != null) {
                    state.link = link.getResponse().getLink();
                    save();
                }
                referalCallback(refCallback, link.getResponse());
            }

            @Override
            public void failure(RetrofitError error) {
                Log.e("error", error.getMessage());
            }
        });
    }

    private void installSourceCallback(Action<Boolean> callback, InstallSourceResponse response) {
        int sourceId = response.getSourceId();
        DelegateHelper.invoke(callback, sourceId == 1);
    }

    /**
     * Pays only when the server's last reward id is newer than the stored one, then stores it.
     * Example: stored 5, reply id 7 with count 3 gives 3 and stores 7. A reply id of 5 gives 0.
     */
    private void rewardCallback(Action<Integer> callback, RewardResponse response) {
        int rewardCount = 0;
        if (response.getLastRewardId() > getState().getLastRewardId()) {
            rewardCount = response.getRewardCount();
            state.setLastRewardId(response.getLastRewardId());
        }
        DelegateHelper.invoke(callback, rewardCount);
    }

    private void referalCallback(Action<String> callback, LinkResponse response) {
        DelegateHelper.invoke(callback, response.getLink());
    }

    /**
     * Completes the reward stream, so later onNext calls reach no subscriber.
     */
    public void alertShown() {
        onReferralReward.onCompleted();
    }

    /**
     * Requires all three: post-install sent, referral system enabled and tutorial shown.
     */
    public boolean isReferralSystemAvailable() {
        boolean tutorialShowed = Manager.getGameManager().isTutorialShowed();
        boolean isEnabled = Manager.getGameManager().isReferralSystemEnabled();
        return state.postInstallCalled && isEnabled && tutorialShowed;
    }
}
