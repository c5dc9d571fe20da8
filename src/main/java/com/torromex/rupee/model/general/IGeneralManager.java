/*
 * Declares what the app can do with the player's general state: create or reset the player, set
 * social ids, switch network, change nick and push token, sync to the server, and handle rating,
 * banner, friends and posting settings. The asynchronous calls report through a Block callback.
 */
package com.torromex.rupee.model.general;

import com.torromex.rupee.model.Block;
import com.torromex.rupee.model.game.entities.city.Building;

public interface IGeneralManager {
    IGeneralState getState();

    void updateBordelloVKId(String newId);
    void updateBordelloFBId(String newId);
    void setLastOpenedBuildingAtShop(Building lastOpenedBuilding);
    void updatePushToken(String pushToken);

    void changeNick(String newName);
    void changeCurrentSocNetwork(String networkId, Block<Void> callback);

    void remindLaterForRate();
    void appRated();
    void stopRatingTimer();
    void startRatingTimer();
    void saveStatistics();
    void checkAppRevision(Block<Void> callback);
    void disableFbPosting();
    void showBanner();
    void allowFriends();
    void saveToServer();
    void resetPlayer();

    /**
     * The callback is told once the server reply has been applied to the state.
     */
    void createPlayer(Block<Void> callback);
}
