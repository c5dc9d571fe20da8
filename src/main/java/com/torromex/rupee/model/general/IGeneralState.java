/*
 * Gives read access to the player profile: the player and network ids, nick, avatar, push token,
 * flags and the rating timer, through getters only, with no method that changes a value.
 */
package com.torromex.rupee.model.general;

import com.torromex.rupee.model.game.entities.city.Building;

/**
 * Read-only view of the player profile; writes go through GeneralState.
 */
public interface IGeneralState {
    String getPlayerId();

    String getLocalAvatarName();

    String getCurrentNick();

    String getCurrentNetwork();

    String getCurrentNetworkId();

    String getBordelloVkId();

    String getBordelloFbId();

    boolean isHaveBordello();

    Building getLastOpenedBuildingAtShop();

    String getPushToken();

    boolean isFriendsAlowed();

    boolean isFbPostingDisabled();

    long getTimeToRatingLeft();

    boolean isAfterUpdateRatingAsk();
}
