package com.torromex.rupee.model.socialCore;

import com.torromex.rupee.model.Block;

/**
 * Result of a social-network request. The same contract as Block.
 */
public interface ObjectCallback<T> extends Block<T> {
}
