package com.torromex.rupee.model.socialCore;

/**
 * Result of a social-network action that gives back no value.
 */
public interface Callback {
    void onSuccess();

    void onFail(Exception exception);
}
