/*
 * Callback interface whose single method, onDetach, takes no arguments.
 */
package com.torromex.rupee.model;

public interface DetachListener {
    void onDetach();
}
