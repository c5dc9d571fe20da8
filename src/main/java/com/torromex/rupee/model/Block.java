package com.torromex.rupee.model;

/**
 * Result of an asynchronous task: exactly one of the two methods is called.
 */
public interface Block<T> {
    void onSuccess(T object);

    void onFail(Exception exception);
}
