/*
 * Extends the one-argument action with a failure path that receives an error message.
 */
package com.torromex.rupee.delegates;

public interface Callback<T> extends Action<T> {
    void onFail(String error);
}
