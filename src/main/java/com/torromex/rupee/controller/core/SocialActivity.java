/*
 * Base activity that posts to VK, logging in first when needed. Posting while logged out queues a
 * callback in loginCallbacks and starts VK authorization. The login result comes back through
 * onActivityResult, where SocialCore is handed socialCoreCallback, which runs every queued
 * callback once and empties the list. The queued callback checks the login again and retries the
 * same post, so a post goes out only after a confirmed login.
 */
package com.torromex.rupee.controller.core;

import android.content.Intent;

import com.torromex.rupee.R;
import com.torromex.rupee.model.Manager;
import com.torromex.rupee.model.game.entities.city.Building;
import com.torromex.rupee.model.socialCore.Callback;
import com.torromex.rupee.model.socialCore.Post;
import com.torromex.rupee.model.socialCore.SocialCore;
import com.torromex.rupee.model.socialCore.UnrecognizedLoginException;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public abstract class SocialActivity extends ClickerCoreActivity {
    /**
     * The list is emptied after each result so queued callbacks run for only one login attempt.
     */
    private Callback socialCoreCallback = new Callback() {
        @Override
        public void onSuccess() {
            for (Callback callback : loginCallbacks)
                callback.onSuccess();

            loginCallbacks.clear();
        }

        @Override
        public void onFail(Exception e) {
            for (Callback callback : loginCallbacks)
                callback.onFail(e);

            loginCallbacks.clear();
        }
    };

    private List<Callback> loginCallbacks = new ArrayList<>();

    /**
     * The URL is the images link, then "RU/" or "EN/", then the lowercased visual name and ".png".
     * The folder depends on the locale's language, so Russian with any country gets "RU/".
     */
    private static String generateImageUrlForBuilding(Building building) {
        StringBuilder urlStringBuilder = new StringBuilder();

        urlStringBuilder.append(Manager.getGameDefaults().getImagesLink());

        Locale defLocale = ClickerCoreApplication.getContext().getResources().getConfiguration().locale;
        if (defLocale.getLanguage().equals("ru")) {
            urlStringBuilder.append("RU/");
        } else {
            urlStringBuilder.append("EN/");
        }

        // Locale.ENGLISH keeps lowercasing independent of the device locale, so a name maps to the
        // same file on every device.
        String buildingVisualName = building.getVisualName().toLowerCase(Locale.ENGLISH);
        // Drop the 9-character prefix of the visual name
        buildingVisualName = buildingVisualName.substring(9);
        urlStringBuilder.append(buildingVisualName).append(".png");

        return urlStringBuilder.toString();
    }

    /**
     * Callbacks wait here until the next social login result reaches onActivityResult.
     */
    public void addLoginCallback(Callback callback) {
        this.loginCallbacks.add(callback);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        SocialCore.getSocialCore().onActivityResult(requestCode, resultCode, data, socialCoreCallback);
    }

    public void postBuildingToVk(Building buildingForPost, Integer messageIdForComment, Callback callback) {
        // Only the VK image URL is set; postToVk fills the missing text from the game defaults.
        Post postForVk = new Post(null, null, null, generateImageUrlForBuilding(buildingForPost), null);
        postToVk(postForVk, messageIdForComment, false, callback);
    }

    public void postToVk(Post postForVk, Integer messageIdForComment, boolean isDefaultPost, Callback callback) {
        if (!SocialCore.getSocialCore().isVkLoggedIn()) {
            addLoginCallback(new Callback() {
                @Override
                public void onSuccess() {
                    // Login is checked again before retrying, because the result callback alone
                    // does not prove it; a still-logged-out state fails with
                    // UnrecognizedLoginException.
                    if (SocialCore.getSocialCore().isVkLoggedIn()) {
                        postToVk(postForVk, messageIdForComment, isDefaultPost, callback);
                        Manager.getGeneralManager().changeNickBySocNetwork("vk");
                    } else {
                        if (callback != null) {
                            callback.onFail(new UnrecognizedLoginException("VK login was failed"));
                        }
                    }
                }

                @Override
                public void onFail(Exception e) {
                    if (callback != null) {
                        callback.onFail(e);
                    }
                }
            });
            SocialCore.getSocialCore().vkAuthorize(this);
        } else {

            Post postToVk;

            // A default post ignores postForVk; a custom post keeps its title, Facebook image URL
            // and link, and takes the shared VK text and picture only where its message or VK
            // image is null.
            if (isDefaultPost) {
                String text = Manager.getGameDefaults()
                        .socialTextOfKind("share_vk_text", getString(R.string.lang_id));
                String url = Manager.getGameDefaults().getSocialLink(getString(R.string.lang_id));
                // The default post uses the social link as the link and the VK picture as the photo URL.
                String photoUrl = Manager.getGameDefaults()
                        .getSocialPicForLanguage(String.format("vk_%s", getString(R.string.lang_id)));

                postToVk = new Post(null, text, null, photoUrl, url);
            } else {
                String text = postForVk.message;
                String photoUrl = postForVk.vkImageUrl;

                if (text == null) {
                    text = Manager.getGameDefaults()
                            .socialTextOfKind("share_vk_text", getString(R.string.lang_id));
                }

                if (photoUrl == null) {
                    photoUrl = Manager.getGameDefaults()
                            .getSocialPicForLanguage(String.format("vk_%s", getString(R.string.lang_id)));
                }

                postToVk = new Post(postForVk.title,
                        text,
                        postForVk.fbImageUrl,
                        photoUrl,
                        postForVk.link);
            }

            // messageIdForComment and callback go to SocialCore unchanged.
            SocialCore.getSocialCore().postToVk(postToVk, messageIdForComment, callback);
        }
    }
}
