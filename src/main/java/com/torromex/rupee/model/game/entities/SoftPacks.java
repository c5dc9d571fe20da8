/*
 * Holds one soft-currency pack from configuration: an id, a multiplier and a price.
 * entityFromDictionary marks the parsed object as a prototype, and copy returns an unmarked
 * instance with the same values.
 */
package com.torromex.rupee.model.game.entities;

import org.json.JSONObject;

public class SoftPacks {
    private int identifier;
    private double multiplier;
    private double price;
    private boolean prototype;

    public int getIdentifier() {
        return identifier;
    }
    public void setIdentifier(int identifier) {
        this.identifier = identifier;
    }

    public double getMultiplier() {
        return multiplier;
    }
    public void setMultiplier(double multiplier) {
        this.multiplier = multiplier;
    }

    public double getPrice() {
        return price;
    }
    /**
     * Takes an int, matching the optInt read in entityFromDictionary, so price only ever holds
     * whole numbers.
     */
    public void setPrice(int price) {
        this.price = price;
    }

    public static  SoftPacks entityFromDictionary(JSONObject obj) {
        SoftPacks pack = new SoftPacks();

        pack.identifier = obj.optInt("id");
        pack.multiplier = obj.optDouble("multiplier");
        pack.price = obj.optInt("price");

        pack.prototype = true;

        return pack;
    }

    public SoftPacks copy(){
        SoftPacks _softPacks = new SoftPacks();
        _softPacks.identifier = identifier;
        _softPacks.multiplier = multiplier;
        _softPacks.price = price;

        return _softPacks;
    }
}
