/*
 * Manages the player's general state: creating the player on the server, switching the social
 * network, and updating nick, social ids and push token. The instance owns one GeneralState and
 * changes it directly. Each change is persisted through Manager.saveState or saveStateIfNeeded,
 * and some are also sent to the server through the network manager. Asynchronous results come back
 * through Block callbacks, and social-network results are moved onto the main thread before state
 * is touched.
 */
package com.torromex.rupee.model.general;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.torromex.rupee.R;
import com.torromex.rupee.controller.core.ClickerCoreApplication;
import com.torromex.rupee.model.Block;
import com.torromex.rupee.model.Manager;
import com.torromex.rupee.model.game.entities.city.Building;
import com.torromex.rupee.model.socialCore.ObjectCallback;
import com.torromex.rupee.model.socialCore.SocialCore;
import com.torromex.rupee.model.socialCore.User;

import org.json.JSONObject;

import rx.Observable;

public class GeneralManager implements IGeneralManager {
    private static final String TAG = "GeneralManager";

    // Emits the current player id once and completes
    public Observable<String> getPlayerIdCreatedEvent = Observable.create(subscriber -> {
        // The id is read through Manager each time someone subscribes, not from this instance's
        // state, so each subscriber gets the id current at that moment.
        subscriber.onNext(Manager.getGeneralState().getPlayerId());
        subscriber.onCompleted();
    });

    /**
     * Shared by all methods below and handed out through getState, so callers see the same object
     * these methods change.
     */
    private GeneralState state;

    public static GeneralManager newWithState(GeneralState state) {
        // A fresh state sets its rating countdown from the game defaults, so those defaults must
        // already be available.
        if(state == null) { state = GeneralState.init(); }
        return new GeneralManager(state);
    }

    private GeneralManager(GeneralState state) {
        this.state = state;
    }

    @Override
    public IGeneralState getState() {
        return state;
    }

    @Override
    public void updateBordelloVKId(String newId) {
        state.setBordelloVkId(newId);
    }

    @Override
    public void updateBordelloFBId(String newId) {
        state.setBordelloFbId(newId);
    }

    @Override
    public void saveToServer() {
        // With no player id yet, the server update is skipped; createPlayer calls this again once
        // it has set an id.
        if(state.getPlayerId() == null) {
            return;
        }

        // The outcome is only logged, and no callback reaches the caller.
        Manager.getNetworkManager().updateUser(new Block<JSONObject>() {

            @Override
            public void onSuccess(JSONObject object) {
                Log.i(TAG, "Player update saved to server");
            }

            @Override
            public void onFail(Exception exception) {
                Log.i(TAG, String.format("Error updating player %s",exception.getMessage()));
            }
        });
    }

    @Override
    public void setLastOpenedBuildingAtShop(Building lastOpenedBuilding) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void updatePushToken(String pushToken) {
        // A null token is ignored, and an unchanged token returns early so that no redundant save
        // happens.
        if (pushToken == null) {
            return;
        }

        if (pushToken.equals(state.getPushToken())) {
            return;
        }

        state.setPushToken(pushToken);
        Manager.saveState();
    }

    @Override
    public void remindLaterForRate() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void appRated() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void stopRatingTimer() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void startRatingTimer() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void saveStatistics() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void checkAppRevision(Block<Void> callback) {
        // Reports success at once on the caller's thread, and a null callback is allowed.
        if (callback != null) callback.onSuccess(null);
    }

    @Override
    public void disableFbPosting() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void showBanner() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void allowFriends() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void changeNick(String newName) {
        state.setCurrentNick(newName);
        Manager.saveStateIfNeeded(true);
    }

    public void changeNickBySocNetwork(String networkId) {
        // Only "vk" is handled, and any other id does nothing.
        if (networkId.equals("vk")) {
            SocialCore.getSocialCore().getVkUserInfo(new ObjectCallback<User>() {
                @Override
                public void onSuccess(User data) {
                    // The nick update and save are posted to the main looper, so they run on the
                    // main thread whatever thread delivers the result.
                    Handler mainHandler = new Handler(Looper.getMainLooper());
                    Runnable myRunnable = () -> {
                        state.setCurrentNick(data.getFirstName());
                        Manager.saveState();
                    };
                    mainHandler.post(myRunnable);
                }

                @Override
                public void onFail(Exception e) {
                    Log.e(TAG, "changing network nick error", e);
                }
            });
        }
    }

    @Override
    public void changeCurrentSocNetwork(String networkId, Block<Void> callback) {
        // For "vk", the nick, network, network id and VK id are replaced, the FB id is cleared,
        // and the state is saved before the callback hears of success. For any other id the
        // callback is never called.
        if (networkId.equals("vk")) {
            SocialCore.getSocialCore().getVkUserInfo(new ObjectCallback<User>() {
                @Override
                public void onSuccess(User data) {
                    Handler mainHandler = new Handler(Looper.getMainLooper());
                    Runnable myRunnable = () -> {
                        state.setCurrentNick(data.getFirstName());
                        state.setCurrentNetwork(networkId);
                        state.setCurrentNetworkId(data.getId());
                        state.setBordelloVkId(data.getId());
                        state.setBordelloFbId(null);
                        Manager.saveState();
                        // Success is reported on the main thread, but onFail below runs on
                        // whatever thread the social core reports from.
                        callback.onSuccess(null);
                    };
                    mainHandler.post(myRunnable);
                }

                @Override
                public void onFail(Exception e) {
                    Log.e(TAG, "changing network error", e);
                    callback.onFail(e);
                }
            });
        }
    }

    @Override
    public void createPlayer(Block<Void> callback) {
        Manager.getNetworkManager().createUser(new Block<JSONObject>() {
            @Override
            public void onSuccess(JSONObject data) {
                Context context = ClickerCoreApplication.getContext();

                // The server reply supplies the id and key. optString gives an empty string, not
                // null, for a missing key.
                state.setPlayerId(data.optString("player_id"));
                state.setPrivateKey(data.optString("privk"));

                // Referrals are set up only after the new id and key are in the state.
                Manager.getReferalsManager().postInitialize();

                if (state.getPlayerId() != null) {

                    if (state.getCurrentNick() == null) {
                        // A default nick is built from a string resource formatted with the player
                        // id, and only when no nick exists yet.
                        state.setCurrentNick(context.getString(R.string.initial_nick, state.getPlayerId()));
                    }

                    // Saving locally comes before saveToServer, which needs the player id that was
                    // just set.
                    Manager.saveState();

                    saveToServer();
                }
                if( callback != null )
                    callback.onSuccess( null );
            }

            @Override
            public void onFail(Exception exception) {
                Log.i(TAG, "Error creating");
                if (callback != null) callback.onFail(exception);
            }
        });
    }

    @Override
    public void resetPlayer() {
        // Clearing the id makes saveToServer do nothing until createPlayer sets a new one. Nothing
        // is saved here.
        state.setDBJ(true);
        state.setPlayerId(null);
    }
}
