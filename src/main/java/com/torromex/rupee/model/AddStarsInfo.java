/*
 * Holds a star amount and a callback; there are no setters, and the int argument is boxed, so
 * getStarsAmount never returns null.
 */
package com.torromex.rupee.model;

public class AddStarsInfo {
    private Integer starsAmount;
    private Block<Void> callback;

    public AddStarsInfo(int starsAmount, Block<Void> callback) {
        this.starsAmount = starsAmount;
        this.callback = callback;
    }

    public Integer getStarsAmount() {
        return starsAmount;
    }

    public Block<Void> getCallback() {
        return callback;
    }
}
