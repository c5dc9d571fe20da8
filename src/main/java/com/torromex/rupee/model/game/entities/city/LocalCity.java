/*
 * Serves the local player's city by asking the game state held by Manager on every call, so each
 * value is read live rather than kept in this object.
 */
package com.torromex.rupee.model.game.entities.city;

import com.torromex.rupee.model.Manager;
import com.torromex.rupee.model.People;

import java.util.List;

/**
 * User city implementation. Everything is taken from GameState.
 */
public class LocalCity extends City {

    @Override
    public People getPeopleTotal() {
        return Manager.getGameState().getPeopleTotal();
    }

    @Override
    public People getPeoplePerSecond() {
        return Manager.getGameState().getPeoplePerSecond();
    }

    @Override
    public List<Building> getBuildings() {
        return Manager.getGameState().getBuildings();
    }

    @Override
    public int getStars() {
        return Manager.getGameState().getStars();
    }
}
