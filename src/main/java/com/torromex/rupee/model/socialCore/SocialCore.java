/*
 * Static facade over the VK integration: init creates the shared instance, which builds a
 * SocialVk, and getSocialCore returns it, or null before init. Each call forwards to that
 * SocialVk. Some calls report a NotLoggedInException to the callback when VK is logged out, while
 * getAppUser with a network name and massivePost do nothing at all in that case.
 */
package com.torromex.rupee.model.socialCore;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.List;

public class SocialCore {

    /**
     * Network selector for getSocialId; it is unrelated to Friend's type codes.
     */
    public static final int ENUM_NETWORK_VK = 0;

    /**
     * Replaced on every init call and read through getSocialCore; it stays null until init runs.
     */
    private static SocialCore socialCore;

    private SocialVk socialVk;

    public SocialCore(Context context) {
        socialVk = SocialVk.init(context);
    }

    public static void init(Context context) {
        socialCore = new SocialCore(context);
    }

    public static SocialCore getSocialCore() {
        return socialCore;
    }

    public void vkAuthorize(Activity activity) {
        socialVk.authorize(activity);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data, Callback callback) {
        socialVk.onActivityResult(requestCode, resultCode, data, callback);
    }

    /**
     * Checks the same VK login state as isVkLoggedIn.
     */
    public boolean isLoggedIn() {
        return socialVk.isLoggedIn();
    }

    public boolean isVkLoggedIn() {
        return socialVk.isLoggedIn();
    }

    public void logOut() {
        if (socialVk.isLoggedIn())
            socialVk.logOut();
    }


    /**
     * Only "vk" is handled. Any other name, or a logged-out VK session, leaves the callback
     * uncalled.
     */
    public void getAppUser(String network, final ObjectCallback<List<User>> callback) {
        if (network.equals("vk")) {
            if (socialVk.isLoggedIn())
                socialVk.getAppUser(callback);
        }
    }

    /**
     * When VK is logged out, this reports a NotLoggedInException instead of fetching.
     */
    public void getAppUser(final ObjectCallback<List<User>> callback) {
        if (socialVk.isLoggedIn()) {
            socialVk.getAppUser(callback);
        } else {
            if (callback != null) {
                callback.onFail(new NotLoggedInException("Facebook is not logged in"));
            }
        }
    }

    /**
     * Without a VK login nothing is posted and the callback is never called.
     */
    public void massivePost(Post post, Activity activity, MassivePostCallback callback, int... ids) {
        if (socialVk.isLoggedIn())
            socialVk.massivePost(post, activity, callback, ids);
    }

    /**
     * The activity argument is not passed on; SocialVk posts with owner id 0.
     */
    public void selfPost(Post post, Activity activity, Callback callback) {
        if (socialVk.isLoggedIn()) {
            socialVk.selfPost(post, callback);
        } else if (callback != null) {
            callback.onFail(new NotLoggedInException());
        }
    }

    /**
     * n is boxed and used as the VK wall owner id.
     */
    public void post(Post post, int n, Callback callback){
        if (socialVk.isLoggedIn()) {
            postToVk(post, n, callback);
        } else if (callback != null) {
            callback.onFail(new NotLoggedInException());
        }
    }

    public void postToVk(Post post, Integer user_id, Callback callback) {
        if (socialVk.isLoggedIn()) {
            socialVk.post(post, user_id, callback);
        } else if (callback != null) {
            callback.onFail(new NotLoggedInException());
        }
    }

    /**
     * The callback's onSuccess runs when the VK token becomes null.
     */
    public void setVkTokenInvalidCallback(Callback callback) {
        socialVk.setCallbackTokenInvalid(callback);
    }

    public void getVkUserInfo(final ObjectCallback<User> callback) {
        if (!isVkLoggedIn()) {
            if (callback != null)
                callback.onFail(new NotLoggedInException("vk not logged in"));
            return;
        }

        socialVk.getUserInfo(callback);
    }

    public void onPauseActivity(Activity activity) {

    }

    public void onResumeActivity(Activity activity) {

    }

    /**
     * Returns null for any n other than ENUM_NETWORK_VK, and also when no VK token exists.
     */
    public String getSocialId(int n) {
        String socialId = null;
        switch(n) {
            case ENUM_NETWORK_VK:
                socialId = socialVk.getSocialId();
        }
        return socialId;
    }
}
