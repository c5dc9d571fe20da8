package com.torromex.rupee.model.core;

import org.json.JSONObject;

/**
 * A game entity read from the config. The instance built by entityFromDictionary is a prototype;
 * the state holds copies of it.
 */
public interface FastEntityInterface<T> {
    T entityFromDictionary(JSONObject dictionary);

    int getIdentifier();

    void setIdentifier(int identifier);

    boolean isPrototype();
}
