package com.torromex.rupee.model.socialCore;

/**
 * Reports once, after every post of a massive post has answered.
 */
public interface MassivePostCallback {
    void onSuccess(int successCount, int failCount);

    void onFail();
}
