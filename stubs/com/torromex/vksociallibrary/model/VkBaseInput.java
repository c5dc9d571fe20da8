// Stand-in for com.torromex.vksociallibrary.model.VkBaseInput of the maker's VK helper library, which
// can't be had: the rewards and texts the VK screen works with.
package com.torromex.vksociallibrary.model;

/**
 * Stores the sign-in flag, reward amounts and texts in package-private fields through setters;
 * VkSocialManager reads the flag and money fields directly when totalling coins.
 */
public class VkBaseInput {
    boolean loggedInPast;
    double moneyForConnect;
    double moneyForInviteFriend;
    double moneyForJoinGameGroup;
    double moneyForShareOnWall;
    long idGameGroup;
    long[] otherGroups;
    String messageShareOnWall;
    String shareLink;
    String typeMoney;
    boolean cropBackgroundImage;

    public void setLoggedInPast(boolean loggedInPast) {
        this.loggedInPast = loggedInPast;
    }

    public void setMoneyForConnect(double moneyForConnect) {
        this.moneyForConnect = moneyForConnect;
    }

    public void setMoneyForInviteFriend(double moneyForInviteFriend) {
        this.moneyForInviteFriend = moneyForInviteFriend;
    }

    public void setMoneyForJoinGameGroup(double moneyForJoinGameGroup) {
        this.moneyForJoinGameGroup = moneyForJoinGameGroup;
    }

    public void setIdGameGroup(long idGameGroup) {
        this.idGameGroup = idGameGroup;
    }

    public void setOtherGroups(long[] otherGroups) {
        this.otherGroups = otherGroups;
    }

    public void setMoneyForShareOnWall(double moneyForShareOnWall) {
        this.moneyForShareOnWall = moneyForShareOnWall;
    }

    public void setMessageShareOnWall(String messageShareOnWall) {
        this.messageShareOnWall = messageShareOnWall;
    }

    public void setShareLink(String shareLink) {
        this.shareLink = shareLink;
    }

    public void setTypeMoney(String typeMoney) {
        this.typeMoney = typeMoney;
    }

    public void setCropBackgroundImage(boolean cropBackgroundImage) {
        this.cropBackgroundImage = cropBackgroundImage;
    }
}
