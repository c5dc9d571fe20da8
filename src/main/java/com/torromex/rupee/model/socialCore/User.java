package com.torromex.rupee.model.socialCore;

import org.json.JSONObject;

/**
 * A social-network user: the network id (as a string) and the first name.
 */
public class User {
    private String id;
    private String firstName;

    /**
     * Reads a VK user object ({"id": 1, "first_name": "..."}). A null object gives null.
     */
    public static User getUserFromVk(JSONObject jsonObject) {
        if (jsonObject == null) return null;

        User user = new User();
        user.id = jsonObject.optString("id", null);
        user.firstName = jsonObject.optString("first_name", null);
        return user;
    }

    public String getId() {
        return id;
    }

    public String getFirstName() {
        return firstName;
    }
}
