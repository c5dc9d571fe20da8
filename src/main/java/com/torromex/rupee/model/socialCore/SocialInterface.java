package com.torromex.rupee.model.socialCore;

import android.app.Activity;
import android.content.Intent;

import java.util.List;

/**
 * Adapter of one social network.
 */
public interface SocialInterface {
    /**
     * The logged-in user's id in the network, or null when not logged in.
     */
    String getSocialId();

    void authorize(Activity activity);

    void onActivityResult(int requestCode, int resultCode, Intent data, Callback callback);

    boolean isLoggedIn();

    void logOut();

    /**
     * Friends of the user who also use the app.
     */
    void getAppUser(ObjectCallback<List<User>> callback);

    void getUserInfo(ObjectCallback<User> callback);

    void massivePost(Post post, Activity activity, MassivePostCallback callback, int... ids);

    void selfPost(Post post, Callback callback);

    void post(Post post, Integer ownerId, Callback callback);
}
