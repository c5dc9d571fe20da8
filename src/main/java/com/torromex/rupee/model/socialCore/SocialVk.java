/*
 * Wraps the VK Android SDK for login, friend lookup, user info and wall posts, reporting results
 * through the module's callback types. init is the only way to create an instance: it initializes
 * the SDK, then starts a token tracker that logs out and notifies a registered callback when the
 * token disappears. Requests run asynchronously through VKRequest listeners. getAppUser chains two
 * requests, and massivePost sends one post per id and waits on a background thread until all of
 * them report.
 */
package com.torromex.rupee.model.socialCore;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKAccessTokenTracker;
import com.vk.sdk.VKCallback;
import com.vk.sdk.VKSdk;
import com.vk.sdk.api.VKApi;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.json.JSONObject;

public class SocialVk implements SocialInterface {
    private static final String LOG_TAG = "SocialVk";
    private static final String RESPONSE = "response";

    private Context context;

    // permissions requested on login
    private final String[] vkScope = new String[]{"friends", "wall"};

    @Override
    public String getSocialId() {
        // Returns the userId of the SDK's current token, or null when there is no token.
        return VKAccessToken.currentToken() == null ? null : VKAccessToken.currentToken().userId;
    }

    /**
     * Tally of outcomes for a single massivePost call.
     */
    private class Counter {
        private int success = 0;
        private int fails = 0;

        public Counter() {
        }

        public void success() {
            success++;
        }

        public void fail() {
            fails++;
        }

        public int getSuccess() {
            return success;
        }

        public int getFails() {
            return fails;
        }
    }

    /**
     * The SDK is initialized before the instance exists. Tracking starts only after construction,
     * once the field initializer has created the tracker.
     */
    public static SocialVk init(Context ctx) {
        VKSdk.initialize(ctx);
        SocialVk vk = new SocialVk(ctx);
        vk.vkAccessTokenTracker.startTracking();
        return vk;
    }

    public void setCallbackTokenInvalid(Callback callbackTokenInvalid) {
        this.callbackTokenInvalid = callbackTokenInvalid;
    }

    /**
     * Optional; it is set through setCallbackTokenInvalid and may be null.
     */
    private Callback callbackTokenInvalid;

    private SocialVk(Context ctx) {
        this.context = ctx;
    }

    private VKAccessTokenTracker vkAccessTokenTracker = new VKAccessTokenTracker() {
        @Override
        public void onVKAccessTokenChanged(VKAccessToken oldToken, VKAccessToken newToken) {
            // Only the loss of a token is handled, and a replacement non-null token is ignored.
            // The invalid-token signal is delivered through onSuccess.
            if (newToken == null) {
                logOut();
                if (callbackTokenInvalid != null)
                    callbackTokenInvalid.onSuccess();
            }
        }
    };

    @Override
    public void authorize(final Activity activity) {
        VKSdk.login(activity, vkScope);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data, final Callback callback) {
        isLoggedIn();
        // The SDK decides whether this result belongs to its login flow; a successful login
        // reaches callback.onSuccess.
        VKSdk.onActivityResult(requestCode, resultCode, data, new VKCallback<VKAccessToken>() {
            @Override
            public void onResult(VKAccessToken res) {
                if (callback != null)
                    callback.onSuccess();
            }

            @Override
            public void onError(VKError error) {
                // A sign-in screen left by the player answers with no error.
                if (callback != null)
                    callback.onFail(new Exception(error != null ? error.errorMessage : null));
            }
        });
    }

    @Override
    public boolean isLoggedIn() {
        return VKSdk.isLoggedIn();
    }

    @Override
    public void logOut() {
        VKSdk.logout();
    }


    /**
     * Works in two steps: friends.getAppUsers returns numeric ids, then getUsers fetches their
     * profiles with photo_100. A response without a "response" array yields onSuccess(null).
     */
    @Override
    public void getAppUser(final ObjectCallback<List<User>> callback) {
        VKRequest request = new VKRequest("friends.getAppUsers");
        request.executeWithListener(new VKRequest.VKRequestListener() {
            @Override
            public void onError(VKError error) {
                if (callback != null)
                    callback.onFail(new Exception(error.errorMessage));
            }

            @Override
            public void onComplete(VKResponse response) {
                JSONArray jsonArray = response.json.optJSONArray("response");
                if (jsonArray == null) {
                    if (callback != null)
                        callback.onSuccess(null);
                    return;
                }
                String[] ids = new String[jsonArray.length()];
                for (int i = 0; i < jsonArray.length(); i++) {
                    // An entry that is not an integer reads as -1 and leaves its slot null.
                    int id = jsonArray.optInt(i, -1);
                    if (id != -1)
                        ids[i] = Integer.toString(id);
                }
                getUsers(callback, ids);
            }
        });
    }

    /**
     * Collects the ids under response.items. For example, items [5, "x", 7] give [5, 7], because
     * non-integers read as -1 and are skipped.
     */
    public void getAllFriends(final ObjectCallback<List<Integer>> callback) {
        VKRequest request = new VKRequest("friends.get");
        request.executeWithListener(new VKRequest.VKRequestListener() {
            @Override
            public void onError(VKError error) {
                if (callback != null)
                    callback.onFail(new Exception(error.errorMessage));
            }

            @Override
            public void onComplete(VKResponse response) {
                final JSONObject jo = response.json.optJSONObject(RESPONSE);
                if (jo == null)
                    return;
                final JSONArray ja = jo.optJSONArray("items");
                if (ja == null)
                    return;
                List<Integer> toReturn = new ArrayList<>();
                for (int i = 0; i < ja.length(); ++i) {
                    int id = ja.optInt(i, -1);
                    if (id == -1)
                        continue;
                    toReturn.add(id);
                }
                if (callback != null)
                    callback.onSuccess(toReturn);
            }
        });
    }

    @Override
    public void getUserInfo(final ObjectCallback<User> callback) {
        // Requests the logged-in user's profile and converts the first element of the response
        // array.
        VKRequest request = VKApi.users().get();
        request.executeWithListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {
                super.onComplete(response);
                JSONArray array = response.json.optJSONArray("response");
                JSONObject jsonObject = array.optJSONObject(0);
                User user = User.getUserFromVk(jsonObject);
                if (callback != null)
                    callback.onSuccess(user);
            }

            @Override
            public void onError(VKError error) {
                super.onError(error);
                if (callback != null)
                    callback.onFail(new Exception(error.errorMessage));
            }
        });
    }

    private void getUsers(final ObjectCallback<List<User>> callback, String... ids) {
        // Joins the ids with a comma after each one, so "1" and "2" become "1,2,".
        StringBuilder builder = new StringBuilder();
        for (String id : ids) {
            builder.append(id).append(",");
        }

        VKParameters parameters = VKParameters.from("user_ids", builder.toString());
        parameters.put("fields", "photo_100");
        VKRequest request = new VKRequest("users.get", parameters);
        request.executeWithListener(new VKRequest.VKRequestListener() {
            @Override
            public void onError(VKError error) {
                if (callback != null)
                    callback.onFail(new Exception(error.errorMessage));
            }

            @Override
            public void onComplete(VKResponse response) {
                JSONArray array = response.json.optJSONArray("response");
                if (array == null)
                    return;
                // Elements that are not objects are skipped, so the list can be shorter than the
                // response.
                List<User> users = new ArrayList<>(array.length());
                for (int i = 0; i < array.length(); i++) {
                    JSONObject jsonObject = array.optJSONObject(i);
                    if (jsonObject != null)
                        users.add(User.getUserFromVk(jsonObject));
                }
                if (callback != null)
                    callback.onSuccess(users);
            }
        });
    }

    @Override
    public void massivePost(final Post post, final Activity activity, final MassivePostCallback callback, final int... ids) {
        // Each post's callback bumps a counter and counts the latch down once, whatever the
        // outcome. With no ids the count is zero, so await returns at once and the callback gets
        // (0, 0). The waiting thread relies on every post reporting exactly once.
        final CountDownLatch countDownLatch = new CountDownLatch(ids.length);
        final Counter counter = new Counter();
        for (final int id : ids) {
            post(post, id, new Callback() {
                @Override
                public void onSuccess() {
                    counter.success();
                    countDownLatch.countDown();
                }

                @Override
                public void onFail(Exception e) {
                    counter.fail();
                    countDownLatch.countDown();
                }
            });
        }

        // Waiting happens off the calling thread, and the final callback runs on this new thread.
        new Thread(() -> {
            try {
                countDownLatch.await();
                if (callback != null)
                    callback.onSuccess(counter.getSuccess(), counter.getFails());
            } catch (InterruptedException e) {
                Log.e(LOG_TAG, "Await fail", e);
                if (callback != null)
                    callback.onFail();
            }
        }).start();
    }

    @Override
    public void selfPost(Post post, Callback callback) {
        // Owner id 0 is still sent as owner_id, because only null leaves the parameter out.
        post(post, 0, callback);
    }

    @Override
    public void post(Post post, Integer owner_id, final Callback callback) {
        // The image URL is sent as attachments, and a null message is sent as "".
        VKParameters parameters = VKParameters.from("attachments", post.vkImageUrl);
        if (post.message == null) {
            parameters.put("message", "");
        } else {
            parameters.put("message", post.message);

        }
        // With a null owner_id the parameter is left out entirely.
        if (owner_id != null)
            parameters.put("owner_id", owner_id);

        VKRequest request = VKApi.wall().post(parameters);

        request.executeWithListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {
                if (callback != null)
                    callback.onSuccess();
            }

            @Override
            public void onError(VKError error) {
                if (callback != null)
                    callback.onFail(new Exception(error.errorMessage));
            }
        });
    }
}
