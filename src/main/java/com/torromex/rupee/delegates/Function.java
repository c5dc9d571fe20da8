/*
 * One-argument function whose first type parameter is the input and whose second is the result.
 */
package com.torromex.rupee.delegates;

public interface Function<R, T> {
    T invoke(R arg);
}
