/*
 * Holds one teleport item from configuration: an id, a star value and a duration.
 * entityFromDictionary marks the parsed object as a prototype, and copy returns an unmarked
 * instance with the same values.
 */
package com.torromex.rupee.model.game.entities;

import org.json.JSONObject;

public class TeleportItems {
    private int identifier;
    private double stars;
    private int duration;
    private boolean prototype;

    public int getIdentifier() {
        return identifier;
    }
    public void setIdentifier(int identifier) {
        this.identifier = identifier;
    }

    public double getStars() {
        return stars;
    }
    public void setStars(double stars) {
        this.stars = stars;
    }

    public int getDuration() {
        return duration;
    }
    public void setDuration(int duration) {
        this.duration = duration;
    }

    public static  TeleportItems entityFromDictionary(JSONObject obj) {
        TeleportItems items = new TeleportItems();

        items.identifier = obj.optInt("id");
        items.stars = obj.optDouble("stars");
        // Duration comes from "interval_in_hours", so it is counted in hours; a missing key gives
        // 0.
        items.duration = obj.optInt("interval_in_hours");

        items.prototype = true;

        return items;
    }

    public TeleportItems copy(){
        TeleportItems items = new TeleportItems();
        items.identifier = identifier;
        items.stars = stars;
        items.duration = duration;

        return items;
    }
}
