package com.torromex.rupee.model.socialCore;

/**
 * Content of a wall post. Each network takes the image URL meant for it; any field may be null.
 */
public class Post {
    public final String title;
    public final String message;
    public final String fbImageUrl;
    public final String vkImageUrl;
    public final String link;

    public Post(String title, String message, String fbImageUrl, String vkImageUrl, String link) {
        this.title = title;
        this.message = message;
        this.fbImageUrl = fbImageUrl;
        this.vkImageUrl = vkImageUrl;
        this.link = link;
    }
}
