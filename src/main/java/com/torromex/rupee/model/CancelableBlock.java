package com.torromex.rupee.model;

/**
 * A Block whose task can also end without a result, e.g. an ad or a dialog that the user closed.
 */
public interface CancelableBlock<T> extends Block<T> {
    void onCancel();
}
