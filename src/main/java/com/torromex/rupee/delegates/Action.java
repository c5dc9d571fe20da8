/*
 * Single-argument callback that consumes a value of type T and returns nothing.
 */
package com.torromex.rupee.delegates;

public interface Action<T> {
    void invoke(T arg);
}
