// Stand-in for com.torromex.vksociallibrary.model.VkSocialManager of the maker's VK helper library,
// which can't be had. showActivity opens VkSocialActivity, which signs in through the real VK SDK;
// onActivityResult turns what was done there into coins, from the VkBaseInput's money.
package com.torromex.vksociallibrary.model;

import android.app.Activity;
import android.content.Intent;

import com.torromex.vksociallibrary.VkSocialActivity;

public class VkSocialManager {
    private static VkSocialManager instance;

    private VkBaseInput vkBaseInput = new VkBaseInput();
    private int requestCode = -1;

    public static void init(Activity activity) {
        if (instance == null) {
            instance = new VkSocialManager();
        }
    }

    public static VkSocialManager getInstance() {
        return instance;
    }

    public void setVkBaseInput(VkBaseInput vkBaseInput) {
        this.vkBaseInput = vkBaseInput != null ? vkBaseInput : new VkBaseInput();
    }

    public void showActivity(Activity activity, int requestCode) {
        this.requestCode = requestCode;
        activity.startActivityForResult(new Intent(activity, VkSocialActivity.class), requestCode);
    }

    /** Null when the screen ended without a VK sign-in (or the result is not the screen's). */
    public VkBaseAnswer onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != this.requestCode || resultCode != Activity.RESULT_OK || data == null) {
            return null;
        }
        VkBaseInput input = vkBaseInput;
        VkBaseAnswer answer = new VkBaseAnswer();
        if (data.getBooleanExtra(VkSocialActivity.EXTRA_CONNECTED, false) && !input.loggedInPast) {
            answer.countCoins += input.moneyForConnect;
        }
        answer.countCoins += data.getIntExtra(VkSocialActivity.EXTRA_INVITED, 0) * input.moneyForInviteFriend;
        if (data.getBooleanExtra(VkSocialActivity.EXTRA_JOINED, false)) {
            answer.countCoins += input.moneyForJoinGameGroup;
        }
        if (data.getBooleanExtra(VkSocialActivity.EXTRA_SHARED, false)) {
            answer.countCoins += input.moneyForShareOnWall;
        }
        return answer;
    }
}
