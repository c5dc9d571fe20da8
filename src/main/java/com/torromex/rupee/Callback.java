package com.torromex.rupee;

import com.torromex.rupee.model.CancelableBlock;

/**
 * A CancelableBlock whose failure arrives as OnError; onFail forwards to it.
 */
public interface Callback<T> extends CancelableBlock<T> {
    void OnError(Exception ex);

    @Override
    default void onFail(Exception exception) {
        OnError(exception);
    }
}
