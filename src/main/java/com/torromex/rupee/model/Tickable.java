package com.torromex.rupee.model;

/**
 * Advanced by the game loop; delta is the time passed since the previous tick.
 */
public interface Tickable {
    void tick(float delta);
}
